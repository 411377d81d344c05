package in.bravebex.youtube.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RC4 {

    private byte[] state = new byte[256];

    public RC4(byte[] key) {
        super();
        if (key.length < 1 || key.length > 256) {
            throw new IllegalArgumentException("Incorrect key");
        }
        for (int i = 0; i < 256; i++) {
            this.state[i] = (byte)i;
        }
        // key scheduling: permute the state using the key
        int i1 = 0;
        int i2 = 0;
        for (; i1 < 256; i1++) {
            i2 = ((i2 + this.state[i1] + (key[i1%key.length] & 0xff)) & 0xff);
            byte tmp = this.state[i1];
            this.state[i1] = this.state[i2];
            this.state[i2] = tmp;
        }
    }

    public RC4(String key) {
        this(key.getBytes());
    }

    public void crypt(byte[] data) { // encryption and decryption are the same operation
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        // work on a copy so the instance can be reused
        byte[] state2 = Arrays.copyOf(state, state.length);
        while (i3 < data.length) {
            i1=(i1+1) & 0xff;
            i2=(i2+state2[i1]) & 0xff;
            byte tmp=state2[i1];
            state2[i1]=state2[i2];
            state2[i2]=tmp;
            data[i3] = (byte) (data[i3] ^ state2[(state2[i1]+state2[i2]) & 0xff]);
            i3++;
        }
    }

    public String cryptString(String plain) {
        // one char a byte both ways, so the result goes back through this method unchanged
        byte[] bytes = plain.getBytes(StandardCharsets.ISO_8859_1);
        crypt(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public void apply(byte[] data) {
        crypt(data);
    }
}
