package framework.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.testing.s3mock.S3MockApplication;

import framework.config.S3Config;
import framework.example.Example;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileStorageS3Test {

    private static S3MockApplication s3;

    @BeforeAll
    static void start() {
        s3 = Example.startS3();
    }

    @AfterAll
    static void stop() {
        s3.stop();
    }

    private static byte[] read(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            return in.readAllBytes();
        }
    }

    @Test
    void savesReadsAndDeletes() throws IOException {
        FileStorage storage = new FileStorageS3(Example.s3Config(s3));
        byte[] data = "hello 你好".getBytes();
        for (boolean compression : new boolean[] {false, true}) {
            storage.save(new ByteArrayInputStream(data), "dir/small.txt", compression);
            assertArrayEquals(data, read(storage.getStream("dir/small.txt", compression)));
        }
        assertArrayEquals(data, read(new GZIPInputStream(storage.getStream("dir/small.txt.gz", false))));

        storage.delete("dir/small.txt", true);
        assertThrows(FileNotFoundException.class, () -> storage.getStream("dir/small.txt", true));
    }

    @Test
    void largeStreamsGoUpInParts() throws IOException {
        S3Config config = Example.s3Config(s3);
        FileStorage storage = new FileStorageS3(config);
        byte[] data = new byte[12 * 1024 * 1024];
        new Random(1).nextBytes(data);
        for (boolean compression : new boolean[] {false, true}) {
            // Multipart saves return the count of bytes read, compressed or not.
            assertEquals(data.length, storage.save(new ByteArrayInputStream(data), "large.bin", compression));
            assertArrayEquals(data, read(storage.getStream("large.bin", compression)));
        }

        config.setPartSize(1024 * 1024);
        assertThrows(IOException.class, () -> storage.save(new ByteArrayInputStream(data), "parts.bin", false));
    }
}
