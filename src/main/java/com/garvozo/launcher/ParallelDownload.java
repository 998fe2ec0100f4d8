/*
 * Rebuilds a file from an ordered list of contiguous blocks. Each block is taken from bytes
 * already at its offset in the target file, then from a cache file, then from the network as a
 * gzip blob, and is accepted only if its size and SHA-256 hash match. download validates the list
 * and keeps up to CONNECTIONS load tasks running on a fixed pool. It writes results strictly in
 * list order, submitting the next block after each write. A shared AtomicLong counts network bytes
 * for the speed figure, and Cancellation checks between steps abort with InterruptedException.
 */
package com.garvozo.launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

// Скачивает файл блоками параллельно и проверяет каждый блок по SHA-256.
public final class ParallelDownload {
    /**
     * One slice of the output: its offset and size in the assembled file, the length of its gzip
     * blob, and hex SHA-256 hashes of both the raw and the gzipped bytes.
     */
    public static final class Block {
        public final String sha256;
        public final String gzipSha256;
        public final int size;
        public final int packed;
        public final long offset;

        public Block(String sha, String gzip, int size, int packed, long offset) {
            this.sha256=sha; gzipSha256=gzip; this.size=size; this.packed=packed; this.offset=offset;
        }
    }

    public interface Transport { byte[] get(String path,int limit) throws Exception; }
    public interface Progress { void update(long done,long total,double speed); }
    public interface Cancellation { boolean stopped(); }

    public static final int CONNECTIONS=4;

    /**
     * Also reacts to the thread's interrupt flag, so workers interrupted by cancel(true) or
     * shutdownNow stop at their next check.
     */
    static void check(Cancellation cancel) throws InterruptedException {
        if(cancel.stopped()||Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    /**
     * Produces lowercase hex, high nibble first, so byte 0x3f becomes "3f". Masking with 255 stops
     * negative bytes from sign-extending.
     */
    static String hash(byte[] data) throws Exception {
        byte[] digest=MessageDigest.getInstance("SHA-256").digest(data);
        char[] alphabet="0123456789abcdef".toCharArray(), out=new char[digest.length*2];
        for(int i=0;i<digest.length;i++) {
            out[i*2]=alphabet[(digest[i]&255)>>>4];
            out[i*2+1]=alphabet[digest[i]&15];
        }
        return new String(out);
    }

    /**
     * Returns null when the file is missing or too short to contain the block. Existing bytes are
     * used only when their hash matches.
     */
    static byte[] reuse(File file,Block block) throws Exception {
        if(!file.isFile()||file.length()<block.offset+block.size) return null;
        byte[] data=new byte[block.size];
        try(RandomAccessFile in=new RandomAccessFile(file,"r")){
            in.seek(block.offset);
            in.readFully(data);
        }
        return hash(data).equals(block.sha256)?data:null;
    }

    static byte[] load(Block block,File file,File cache,Transport net,Cancellation cancel,AtomicLong bytes) throws Exception {
        check(cancel);
        byte[] ready=reuse(file,block);
        if(ready!=null) return ready;
        ready=reuse(cache,block);
        if(ready!=null) return ready;

        for(int attempt=0;attempt<3;attempt++){
            check(cancel);
            try {
                // Blob paths are sharded by the first two hex characters, so hash "ab12…" maps to
                // "blobs/ab/ab12….gz". The 8 MiB limit equals the packed-size maximum.
                byte[] packed=net.get("blobs/"+block.sha256.substring(0,2)+"/"+block.sha256+".gz",8_388_608);
                bytes.addAndGet(packed.length);
                check(cancel);
                if(packed.length!=block.packed||!hash(packed).equals(block.gzipSha256))
                    throw new IOException("Проверка загруженного блока не пройдена");

                byte[] data=new byte[block.size];
                try(GZIPInputStream in=new GZIPInputStream(new ByteArrayInputStream(packed))){
                    int done=0,n;
                    // Fills the buffer in chunks and checks for cancellation after each read.
                    while(done<data.length&&(n=in.read(data,done,data.length-done))!=-1){done+=n;check(cancel);}
                    // Rejects a stream that ends before size bytes and one with extra trailing
                    // data.
                    if(done!=data.length||in.read()!=-1) throw new IOException("Размер блока не совпал");
                }
                if(!hash(data).equals(block.sha256)) throw new IOException("Проверка загруженного блока не пройдена");
                return data;
            } catch(Exception error) {
                // Cancellation takes priority over a retry. After the third failure the original
                // error is rethrown.
                check(cancel);
                if(attempt==2) throw error;
                Thread.sleep(1000);
            }
        }
        throw new IOException("Не удалось скачать блок");
    }

    public static void download(List<Block> blocks,File file,File cache,long size,
                                Transport net,Cancellation cancel,Progress progress) throws Exception {
        long expected=0;
        for(Block block:blocks){
            // Blocks must tile the file from offset 0 with no gaps or overlaps. For example, sizes
            // 4 and 6 need offsets 0 and 4, and their total of 10 must equal size.
            if(block.offset!=expected||block.size<1||block.size>4_194_304||block.packed<1||block.packed>8_388_608
                    ||!block.sha256.matches("[a-f0-9]{64}")||!block.gzipSha256.matches("[a-f0-9]{64}"))
                throw new IOException("Некорректный блок");
            expected+=block.size;
        }
        if(expected!=size) throw new IOException("Некорректный размер файла");

        ExecutorService pool=Executors.newFixedThreadPool(CONNECTIONS);
        // Futures are queued in list order, so removeFirst always yields the block at position.
        ArrayDeque<Future<byte[]>> active=new ArrayDeque<>();
        int next=0;
        long done=0;
        AtomicLong bytes=new AtomicLong();
        long started=System.nanoTime();
        try {
            // Starts up to four tasks; a two-block list starts only two.
            for(;next<Math.min(CONNECTIONS,blocks.size());next++){
                Block block=blocks.get(next); // лямбде нужен effectively-final блок
                active.add(pool.submit(()->load(block,file,cache,net,cancel,bytes)));
            }
            for(int position=0;position<blocks.size();position++){
                byte[] data;
                try { data=active.removeFirst().get(); }
                catch(ExecutionException error){
                    // Unwraps the task failure so the caller sees the load error itself.
                    Throwable cause=error.getCause();
                    if(cause instanceof Exception) throw (Exception)cause;
                    throw error;
                }
                check(cancel);
                Block block=blocks.get(position);
                try(RandomAccessFile out=new RandomAccessFile(file,"rw")){
                    out.seek(block.offset);
                    out.write(data);
                }
                // Refilling after each write keeps at most CONNECTIONS tasks outstanding.
                if(next<blocks.size()){
                    Block upcoming=blocks.get(next);
                    active.add(pool.submit(()->load(upcoming,file,cache,net,cancel,bytes)));
                    next++;
                }
                done+=block.size;
                // Speed is network bytes in MiB per second, so reused blocks add nothing. The 0.1
                // s floor limits the figure right after start.
                double seconds=Math.max(0.1,(System.nanoTime()-started)/1_000_000_000.0);
                progress.update(done,size,bytes.get()/1_048_576.0/seconds);
            }
            check(cancel);
            // Cuts off any data past size left in an existing longer file.
            try(RandomAccessFile out=new RandomAccessFile(file,"rw")){out.setLength(size);}
        } finally {
            // Runs on success, error or cancellation: stops outstanding tasks and waits up to five
            // seconds for the pool.
            for(Future<byte[]> task:active) task.cancel(true);
            pool.shutdownNow();
            pool.awaitTermination(5,TimeUnit.SECONDS);
        }
    }

    private ParallelDownload() {}
}
