package com.garvozo.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParallelDownloadTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  final Map<String, byte[]> served = new ConcurrentHashMap<>();
  final List<String> fetched = Collections.synchronizedList(new ArrayList<>());
  final ParallelDownload.Transport net = (path, limit) -> {
    fetched.add(path);
    if (!served.containsKey(path)) throw new IOException("404 " + path);
    return served.get(path);
  };
  final byte[] file = new byte[700];
  { new Random(7).nextBytes(file); }

  static byte[] gzip(byte[] data) throws IOException {
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(packed)) { out.write(data); }
    return packed.toByteArray();
  }

  static String path(ParallelDownload.Block block) {
    return "blobs/" + block.sha256.substring(0, 2) + "/" + block.sha256 + ".gz";
  }

  /** Cuts file into blocks of size bytes and serves each gzipped under its path. */
  static List<ParallelDownload.Block> blocks(byte[] file, int size, Map<String, byte[]> served) throws Exception {
    List<ParallelDownload.Block> blocks = new ArrayList<>();
    for (int offset = 0; offset < file.length; offset += size) {
      byte[] data = Arrays.copyOfRange(file, offset, Math.min(file.length, offset + size));
      byte[] packed = gzip(data);
      blocks.add(new ParallelDownload.Block(MainActivity.hash(data), MainActivity.hash(packed), data.length, packed.length, offset));
      served.put(path(blocks.get(blocks.size() - 1)), packed);
    }
    return blocks;
  }

  void download(List<ParallelDownload.Block> blocks, File target, File cache, long size,
                ParallelDownload.Cancellation cancel) throws Exception {
    ParallelDownload.download(blocks, target, cache, size, net, cancel, (done, total, speed) -> {});
  }

  @Test public void reusesTargetAndCacheFetchesTheRestAndTruncates() throws Exception {
    List<ParallelDownload.Block> blocks = blocks(file, 300, served);
    File target = folder.newFile(), cache = folder.newFile();
    byte[] stale = Arrays.copyOf(file, 2000);
    Arrays.fill(stale, 300, 2000, (byte) 0);
    Files.write(target.toPath(), stale);
    byte[] older = file.clone();
    older[650] ^= 1;
    Files.write(cache.toPath(), older);
    List<Long> progress = new ArrayList<>();
    ParallelDownload.download(blocks, target, cache, file.length, net, () -> false,
      (done, total, speed) -> progress.add(done));
    assertArrayEquals(file, Files.readAllBytes(target.toPath()));
    assertEquals(List.of(path(blocks.get(2))), fetched);
    assertEquals(List.of(300L, 600L, 700L), progress);
  }

  @Test public void refusesBlocksThatDoNotTileTheFile() throws Exception {
    List<ParallelDownload.Block> blocks = blocks(file, 300, served);
    File target = folder.newFile();
    IOException gap = assertThrows(IOException.class, () -> download(blocks.subList(1, 3), target, target, 400, () -> false));
    assertEquals("Некорректный блок", gap.getMessage());
    IOException size = assertThrows(IOException.class, () -> download(blocks, target, target, 701, () -> false));
    assertEquals("Некорректный размер файла", size.getMessage());
    assertEquals(List.of(), fetched);
  }

  @Test public void triesACorruptBlockThreeTimesThenRefuses() throws Exception {
    List<ParallelDownload.Block> blocks = blocks(file, 700, served);
    served.get(path(blocks.get(0)))[20] ^= 1;
    File target = folder.newFile();
    IOException error = assertThrows(IOException.class, () -> download(blocks, target, target, 700, () -> false));
    assertEquals("Проверка загруженного блока не пройдена", error.getMessage());
    assertEquals(3, fetched.size());
  }

  @Test public void refusesTrailingDataAfterTheBlock() throws Exception {
    byte[] packed = gzip(file), extra = gzip(new byte[1]);
    byte[] longer = Arrays.copyOf(packed, packed.length + extra.length);
    System.arraycopy(extra, 0, longer, packed.length, extra.length);
    ParallelDownload.Block block = new ParallelDownload.Block(MainActivity.hash(file), MainActivity.hash(longer), 700, longer.length, 0);
    served.put(path(block), longer);
    File target = folder.newFile();
    IOException error = assertThrows(IOException.class, () -> download(List.of(block), target, target, 700, () -> false));
    assertEquals("Размер блока не совпал", error.getMessage());
  }

  @Test public void stopsWhenCancelled() throws Exception {
    List<ParallelDownload.Block> blocks = blocks(file, 100, served);
    File target = folder.newFile();
    assertThrows(InterruptedException.class, () -> download(blocks, target, target, 700, () -> !fetched.isEmpty()));
    assertEquals(0, target.length());
  }
}
