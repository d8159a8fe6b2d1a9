/*
 * Wraps one LAME encoder for one output stream. The constructor links the encoder's modules, sets
 * 128 kbit/s at quality 5 and fails if LAME rejects the rate or channel count. Callers then pass
 * each decoded buffer to pcm, call finish once to flush the tail, and call close to release the
 * encoder. Every call writes straight into out through one reused byte array, and this class never
 * closes out.
 */
package com.melbetia.plus.mobile;

import android.media.AudioFormat;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Encodes decoded PCM into 128 kbit/s MP3 frames with jump3r, the pure-Java LAME encoder. */
final class Mp3Encoder {
    private final Lame lame = new Lame();
    private final LameGlobalFlags flags;
    private final OutputStream out;
    private final int channels;
    /**
     * Output scratch shared by pcm and finish; pcm grows it when one call could need more room.
     */
    private byte[] encoded = new byte[16384];

    Mp3Encoder(int sampleRate, int channelCount, OutputStream out) {
        this.out = out;
        channels = channelCount;
        GainAnalysis gain = new GainAnalysis();
        BitStream bits = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePvt = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbr = new VBRTag();
        Version version = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface decoder = new Interface();
        Common common = new Common();
        // The modules refer to one another, so each is created first and then linked by setModules
        // before lame_init runs.
        lame.setModules(gain, bits, presets, quantizePvt, quantize, vbr, version, id3, mpg);
        bits.setModules(gain, mpg, version, vbr);
        id3.setModules(bits, version);
        presets.setModules(lame);
        quantize.setModules(bits, reservoir, quantizePvt, takehiro);
        quantizePvt.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bits);
        takehiro.setModules(quantizePvt);
        vbr.setModules(lame, bits, version);
        mpg.setModules(decoder, common);
        decoder.setModules(vbr, common);
        flags = lame.lame_init();
        // LAME takes one or two channels; further channels are dropped.
        flags.num_channels = Math.min(2, channelCount);
        flags.in_samplerate = sampleRate;
        flags.mode = channelCount == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        flags.brate = 128;
        flags.quality = 5;
        id3.id3tag_init(flags);
        // The ID3 tag is set up, but the encoder does not add it on its own.
        flags.write_id3tag_automatic = false;
        // A negative result means LAME rejects the settings, for example an unsupported sample
        // rate, and no encoder is made.
        if (lame.lame_init_params(flags) < 0) throw new IllegalArgumentException("MP3 cannot hold " + sampleRate + " Hz, " + channelCount + " channels");
    }

    /** Encodes interleaved 16-bit or float PCM in the device's byte order, whatever order the buffer says. */
    void pcm(ByteBuffer pcm, int encoding) throws IOException {
        pcm.order(ByteOrder.nativeOrder());
        boolean floats = encoding == AudioFormat.ENCODING_PCM_FLOAT;
        // Counts whole frames only: 4096 bytes of 16-bit stereo give 4096 / 2 / 2 = 1024 frames,
        // and the bytes of a trailing partial frame stay unread.
        int frames = pcm.remaining() / (floats ? 4 : 2) / channels;
        int[] left = new int[frames], right = new int[frames];
        for (int frame = 0; frame < frames; frame++) {
            for (int channel = 0; channel < channels; channel++) {
                // Both formats become 32-bit ints. Floats are clamped to [-1, 1] and scaled, so
                // 1.0 gives Integer.MAX_VALUE. Shorts are shifted up 16 bits, so -32768 gives
                // Integer.MIN_VALUE.
                int sample = floats ? Math.round(Math.max(-1f, Math.min(1f, pcm.getFloat())) * Integer.MAX_VALUE) : pcm.getShort() << 16;
                if (channel == 0) left[frame] = sample;
                else if (channel == 1) right[frame] = sample;
            }
        }
        // Mono passes the same array for both channels.
        if (channels == 1) right = left;
        // Room for the most one call can emit, 1.25 bytes per frame plus 7200; 1152 frames need
        // 1440 + 7200 = 8640 bytes, within the first 16384.
        int size = frames * 5 / 4 + 7200;
        if (encoded.length < size) encoded = new byte[size];
        write(lame.lame_encode_buffer_int(flags, left, right, frames, encoded, 0, encoded.length));
    }

    /** Writes the last frames; the stream stays open. */
    void finish() throws IOException {
        write(lame.lame_encode_flush(flags, encoded, 0, encoded.length));
        out.flush();
    }

    private void write(int count) throws IOException {
        // LAME reports failure as a negative count.
        if (count < 0) throw new IOException("MP3 encoder error " + count);
        out.write(encoded, 0, count);
    }

    /** Frees the encoder; writes nothing. */
    void close() {
        lame.lame_close(flags);
    }
}
