import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A resource of numbered entries: a big-endian u16 count, count u32 sizes, then the entries'
 * bytes in order. readNext and skip take the entry after the last one read or skipped.
 */
public class PackFile {
    /** The last array readEntry(int) or readNext() returned. */
    public byte[] data;
    /** The whole file. */
    private byte[] file;
    /** The entry offsets, with the end of the file last. */
    private int[] offsets;
    /** The entry readNext takes. */
    private int next;

    public PackFile(String resource) {
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            in.close();
            file = out.toByteArray();
        } catch (Exception e) {
            file = new byte[2];
        }
        int count = (file[0] & 0xFF) << 8 | (file[1] & 0xFF);
        offsets = new int[count + 1];
        offsets[0] = 2 + 4 * count;
        for (int i = 0; i < count; i++) {
            int p = 2 + 4 * i;
            int size = (file[p] & 0xFF) << 24 | (file[p + 1] & 0xFF) << 16
                    | (file[p + 2] & 0xFF) << 8 | (file[p + 3] & 0xFF);
            offsets[i + 1] = offsets[i] + size;
        }
    }

    public byte[] readEntry(int i) {
        data = new byte[offsets[i + 1] - offsets[i]];
        readInto(i, data);
        return data;
    }

    /** Copies entry i into buf and returns its size. */
    public int readEntry(int i, byte[] buf) {
        return readInto(i, buf);
    }

    public byte[] readNext() {
        return readEntry(next);
    }

    public int readNext(byte[] buf) {
        return readInto(next, buf);
    }

    public void skip() {
        next++;
    }

    public void close() {
        file = null;
        offsets = null;
    }

    private int readInto(int i, byte[] buf) {
        int size = offsets[i + 1] - offsets[i];
        System.arraycopy(file, offsets[i], buf, 0, size);
        next = i + 1;
        return size;
    }
}
