package com.valreVel.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class M4AMuxerTest {
    /** The file from the box of that type on: its size, type and content. */
    private static ByteBuffer box(byte[] file, String type, int nth) {
        byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 4; i < file.length - 4; i++) {
            if (Arrays.equals(name, Arrays.copyOfRange(file, i, i + 4)) && nth-- == 0) {
                return ByteBuffer.wrap(file, i - 4, file.length - i + 4);
            }
        }
        throw new AssertionError("no box " + type);
    }

    /** The value of an ilst item's data box, after checking its type. */
    private static byte[] item(byte[] file, String id, int dataType) {
        ByteBuffer box = box(file, id, 0);
        int size = box.getInt();
        box.position(box.position() + 12);
        assertEquals(dataType, box.getInt());
        byte[] value = new byte[size - 24];
        box.position(box.position() + 4);
        box.get(value);
        return value;
    }

    @Test
    public void savedFileHoldsSamplesConfigAndTags() throws Exception {
        File file = File.createTempFile("saved", ".m4a");
        byte[] config = { 0, 0, 1, 96, 0, 16, 40, 10, 14, 2, 0, (byte) 255, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 172, 68 };
        byte[] cover = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        M4AMuxer muxer = new M4AMuxer();
        assertTrue(muxer.nativeOpen(file.getPath(), M4AMuxer.TYPE_ALAC, 44100));
        assertTrue(muxer.nativeSetDecoderSpecificInfo(config));
        muxer.nativeSetFixedFrameDuration(352);
        assertTrue(muxer.nativeBeginWrite());
        for (int size = 100; size < 103; size++) {
            assertTrue(muxer.nativeWriteSamples(new byte[size], size, 352));
        }
        assertTrue(muxer.setStringTag(M4AMuxer.TAG_NAME, "Título"));
        assertTrue(muxer.nativeSetGenreTag(18));
        assertTrue(muxer.setTag(M4AMuxer.TAG_COVER, 14, cover));
        assertTrue(muxer.nativeClose(true));

        byte[] saved = Files.readAllBytes(file.toPath());
        assertEquals(8 + 303, box(saved, "mdat", 0).getInt());
        ByteBuffer stsz = box(saved, "stsz", 0);
        stsz.position(stsz.position() + 12);
        assertEquals(0, stsz.getInt());
        assertEquals(3, stsz.getInt());
        assertEquals(Arrays.asList(100, 101, 102), Arrays.asList(stsz.getInt(), stsz.getInt(), stsz.getInt()));
        ByteBuffer stts = box(saved, "stts", 0);
        stts.position(stts.position() + 12);
        assertEquals(Arrays.asList(1, 3, 352), Arrays.asList(stts.getInt(), stts.getInt(), stts.getInt()));
        ByteBuffer alac = box(saved, "alac", 1);
        assertEquals(36, alac.getInt());
        byte[] stored = new byte[24];
        alac.position(alac.position() + 8);
        alac.get(stored);
        assertArrayEquals(config, stored);

        assertEquals("Título", new String(item(saved, "\u00a9nam", 1), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[] { 0, 18 }, item(saved, "gnre", 0));
        assertArrayEquals(cover, item(saved, "covr", 14));
    }
}
