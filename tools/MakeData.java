// Writes the game's five data files (/i /r /t /m /l) into the folder given as the only argument:
//     java tools/MakeData.java src/main/resources
// Formats: GameScreen's loaders (loadData, loadTile, loadSprites, loadMap, loadLevel). Numbers are
// little-endian and bit fields are packed low bit first. Art is flat boxes; the font is 3x5.
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MakeData {

    // ---- byte and bit writers ----

    static class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Out u8(int v) {
            if (v < -128 || v > 255) {
                throw new IllegalArgumentException("byte out of range: " + v);
            }
            buf.write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v & 0xFF).u8((v >> 8) & 0xFF);
        }

        Out i32(int v) {
            return u16(v & 0xFFFF).u16((v >>> 16) & 0xFFFF);
        }

        Out bytes(byte[] b) {
            buf.write(b, 0, b.length);
            return this;
        }

        Out bytes(int... b) {
            for (int v : b) {
                u8(v & 0xFF);
            }
            return this;
        }

        int size() {
            return buf.size();
        }

        byte[] get() {
            return buf.toByteArray();
        }
    }

    // Bits packed low bit first, as readBits reads them.
    static class Bits {
        final Out out = new Out();
        int acc;
        int count;

        Bits put(int n, int v) {
            if (v < 0 || v >= 1 << n) {
                throw new IllegalArgumentException(v + " does not fit " + n + " bits");
            }
            acc |= v << count;
            count += n;
            while (count >= 8) {
                out.u8(acc & 0xFF);
                acc >>>= 8;
                count -= 8;
            }
            return this;
        }

        // Pads to the next byte; an op byte always starts on a fresh byte.
        Bits align() {
            if (count > 0) {
                out.u8(acc & 0xFF);
                acc = 0;
                count = 0;
            }
            return this;
        }

        Bits u8(int v) {
            return put(8, v & 0xFF);
        }

        Bits raw(byte[] b) {
            align();
            out.bytes(b);
            return this;
        }

        int size() {
            align();
            return out.size();
        }

        byte[] get() {
            align();
            return out.get();
        }
    }

    // ---- the font and text ----

    // Glyph code of each character; 1 is the arrow (row 1 of set 1), 250 the space.
    static final String CHARS = "A\u0001CDEFGHIJKLMNOPQRSTUVWXYZ.,?!1234567890x" + "B:-'*/<";

    static int code(char c) {
        if (c == ' ') {
            return 250;
        }
        int i = CHARS.indexOf(c);
        if (i < 0) {
            throw new IllegalArgumentException("no glyph for '" + c + "'");
        }
        return i;
    }

    // 3x5 shapes, rows top to bottom, for the glyph codes in CHARS order ('\u0001' excluded).
    static final String[][] SHAPES = {
        {".#.", "#.#", "###", "#.#", "#.#"}, // A
        null, // arrow
        {".##", "#..", "#..", "#..", ".##"}, // C
        {"##.", "#.#", "#.#", "#.#", "##."}, // D
        {"###", "#..", "##.", "#..", "###"}, // E
        {"###", "#..", "##.", "#..", "#.."}, // F
        {".##", "#..", "#.#", "#.#", ".##"}, // G
        {"#.#", "#.#", "###", "#.#", "#.#"}, // H
        {"###", ".#.", ".#.", ".#.", "###"}, // I
        {"..#", "..#", "..#", "#.#", ".#."}, // J
        {"#.#", "#.#", "##.", "#.#", "#.#"}, // K
        {"#..", "#..", "#..", "#..", "###"}, // L
        {"#.#", "###", "###", "#.#", "#.#"}, // M
        {"##.", "#.#", "#.#", "#.#", "#.#"}, // N
        {".#.", "#.#", "#.#", "#.#", ".#."}, // O
        {"##.", "#.#", "##.", "#..", "#.."}, // P
        {".#.", "#.#", "#.#", "##.", ".##"}, // Q
        {"##.", "#.#", "##.", "#.#", "#.#"}, // R
        {".##", "#..", ".#.", "..#", "##."}, // S
        {"###", ".#.", ".#.", ".#.", ".#."}, // T
        {"#.#", "#.#", "#.#", "#.#", "###"}, // U
        {"#.#", "#.#", "#.#", "#.#", ".#."}, // V
        {"#.#", "#.#", "###", "###", "#.#"}, // W
        {"#.#", "#.#", ".#.", "#.#", "#.#"}, // X
        {"#.#", "#.#", ".#.", ".#.", ".#."}, // Y
        {"###", "..#", ".#.", "#..", "###"}, // Z
        {"...", "...", "...", "...", ".#."}, // .
        {"...", "...", "...", ".#.", "#.."}, // ,
        {"##.", "..#", ".#.", "...", ".#."}, // ?
        {".#.", ".#.", ".#.", "...", ".#."}, // !
        {".#.", "##.", ".#.", ".#.", "###"}, // 1
        {"##.", "..#", ".#.", "#..", "###"}, // 2
        {"##.", "..#", ".#.", "..#", "##."}, // 3
        {"#.#", "#.#", "###", "..#", "..#"}, // 4
        {"###", "#..", "##.", "..#", "##."}, // 5
        {".##", "#..", "###", "#.#", "###"}, // 6
        {"###", "..#", ".#.", ".#.", ".#."}, // 7
        {"###", "#.#", "###", "#.#", "###"}, // 8
        {"###", "#.#", "###", "..#", "##."}, // 9
        {"###", "#.#", "#.#", "#.#", "###"}, // 0
        {"...", "#.#", ".#.", "#.#", "..."}, // x
        {"##.", "#.#", "##.", "#.#", "##."}, // B
        {"...", ".#.", "...", ".#.", "..."}, // :
        {"...", "...", "###", "...", "..."}, // -
        {".#.", ".#.", "...", "...", "..."}, // '
        {"#.#", ".#.", "###", ".#.", "#.#"}, // *
        {"..#", "..#", ".#.", "#..", "#.."}, // /
        {"..#", ".#.", "#..", ".#.", "..#"}, // <
    };

    // Glyph codes of a text; in a stream '\n' is a new line (255) and '|' a page break (254).
    static byte[] codes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b[i] = (byte) (c == '\n' ? 255 : c == '|' ? 254 : code(c));
        }
        return b;
    }

    static byte[] stream(String s, int end) {
        byte[] b = codes(s);
        byte[] r = new byte[b.length + 1];
        System.arraycopy(b, 0, r, 0, b.length);
        r[b.length] = (byte) end;
        return r;
    }

    // mainData: fixed texts at the bytes GameScreen names, the rest appended after them.
    static final byte[] main = new byte[4096];
    static final boolean[] used = new boolean[4096];
    static int mainEnd;

    static void place(int at, byte[] b) {
        for (int i = 0; i < b.length; i++) {
            if (used[at + i]) {
                throw new IllegalStateException("text overlap at byte " + (at + i));
            }
            used[at + i] = true;
            main[at + i] = b[i];
        }
        mainEnd = Math.max(mainEnd, at + b.length);
    }

    // Places a fixed text of exactly `glyphs` glyphs at byte `at`.
    static void fixed(int at, int glyphs, String s) {
        if (s.length() != glyphs) {
            throw new IllegalStateException("'" + s + "' must have " + glyphs + " glyphs");
        }
        place(at, codes(s));
    }

    // Appends a text and returns its reference: count << 24 | byte << 3.
    static int ref(String s) {
        int at = mainEnd;
        place(at, codes(s));
        return s.length() << 24 | at << 3;
    }

    static void writeTexts() {
        fixed(29, 8, "CONTINUE");
        fixed(37, 10, "LOADING...");
        fixed(47, 1, "!");
        fixed(48, 1, "*");
        fixed(72, 4, "HELP");
        fixed(76, 5, "ABOUT");
        fixed(81, 10, "EXTRAS    ");
        fixed(91, 4, "EXIT");
        fixed(95, 6, "SELECT");
        fixed(167, 4, "BACK");
        fixed(258, 9, "WELL DONE");
        fixed(267, 9, "THE STATS");
        fixed(289, 16, "YOU WERE CAUGHT!");
        fixed(305, 3, "YES");
        fixed(308, 2, "NO");
        fixed(310, 12, "PICK A MOVE:");
        fixed(475, 1, "?");
        fixed(476, 1, "<");
        byte[] help = stream("ARROWS OR 2 4 6 8 WALK.\n5 PICKS UP, DROPS, OPENS.\n0 CALLS YOUR FRIEND."
                + "|LEFT SOFT KEY GOES ON.\nRIGHT SOFT KEY: THE MENU.\nKEEP OFF THE LIT FLOOR!", 251);
        if (477 + help.length > 623) {
            throw new IllegalStateException("help text too long");
        }
        place(477, help);
        place(623, stream("DO YOU WANT\nTO QUIT?", 251));
        place(660, stream("", 251));
        place(732, stream("A SMALL ADVENTURE\nFOR A PHONE SCREEN.|ALL ART IS PLAIN\nBOXES FOR NOW.", 251));
    }

    // ---- tile sets (/r) ----

    static class Bitmap {
        final int w;
        final int h;
        final int[] px;

        Bitmap(int w, int h, int[] px) {
            this.w = w;
            this.h = h;
            this.px = px;
        }
    }

    // A filled box of colour index `fill` with a border of index `border`.
    static Bitmap box(int w, int h, int fill, int border) {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                px[y * w + x] = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? border : fill;
            }
        }
        return new Bitmap(w, h, px);
    }

    static class TileSet {
        final List<int[]> palettes = new ArrayList<>();
        final List<Bitmap> bitmaps = new ArrayList<>();
        final List<int[]> rows = new ArrayList<>(); // records of (bitmap, x, y, transform)
        final List<int[]> lists = new ArrayList<>();
        int bpp = 1;

        int bitmap(Bitmap b) {
            bitmaps.add(b);
            return bitmaps.size() - 1;
        }

        int row(int... records) {
            rows.add(records);
            return rows.size() - 1;
        }

        int list(int... rowNumbers) {
            lists.add(rowNumbers);
            return lists.size() - 1;
        }

        byte[] build() {
            Out o = new Out();
            o.u8(palettes.size());
            for (int[] pal : palettes) {
                o.u8(pal.length);
                Bits b = new Bits();
                for (int c : pal) {
                    b.put(12, c);
                }
                o.bytes(b.get());
            }
            o.u8(bpp);
            int pixels = 0;
            int records = 0;
            int listBytes = 0;
            for (Bitmap b : bitmaps) {
                if (b.w * b.h > 4096) {
                    throw new IllegalStateException("bitmap over 4096 pixels");
                }
                pixels += b.w * b.h;
            }
            for (int[] r : rows) {
                records += r.length / 4;
            }
            for (int[] l : lists) {
                listBytes += l.length;
            }
            o.u16(pixels).u16(2 * bitmaps.size() + 3 * records + listBytes);
            o.u8(bitmaps.size()).u8(rows.size()).u8(lists.size());
            for (Bitmap b : bitmaps) {
                o.u8(b.w).u8(b.h);
                Bits bits = new Bits();
                for (int p : b.px) {
                    bits.put(bpp, p);
                }
                o.bytes(bits.get());
            }
            for (int[] r : rows) {
                o.u8(r.length / 4);
                for (int i = 0; i < r.length; i += 4) {
                    int t = r[i + 3];
                    o.u8(r[i] | (t & 1) << 7).u8(r[i + 1] + 64 | (t >> 1 & 1) << 7).u8(r[i + 2] + 64 | (t >> 2 & 1) << 7);
                }
            }
            for (int[] l : lists) {
                o.u8(l.length);
                for (int v : l) {
                    o.u8(v);
                }
            }
            byte[] body = o.get();
            return new Out().u16(body.length).bytes(body).get();
        }
    }

    // Set 0: the two splash screens, rows 0 and 1.
    static TileSet splashSet() {
        TileSet s = new TileSet();
        s.bpp = 2;
        s.palettes.add(new int[] {0, 0x36A, 0xFC4, 0xFFF});
        s.row(s.bitmap(box(64, 48, 1, 2)), -32, -24, 0);
        s.row(s.bitmap(box(48, 64, 2, 3)), -24, -32, 0);
        return s;
    }

    // Set 1: the font. Row n is glyph n; bitmap 48 is the arrow marker, which row 1 shows too.
    static TileSet fontSet() {
        TileSet s = new TileSet();
        s.bpp = 2;
        s.palettes.add(new int[] {0, 0xFFF, 0xFE2});
        s.palettes.add(new int[] {0, 0x888, 0xFE2});
        int[] glyphRow = new int[SHAPES.length];
        for (int g = 0; g < SHAPES.length; g++) {
            if (SHAPES[g] == null) {
                glyphRow[g] = 48;
                continue;
            }
            int[] px = new int[5 * 5];
            for (int y = 0; y < 5; y++) {
                for (int x = 0; x < 3; x++) {
                    px[y * 5 + x] = SHAPES[g][y].charAt(x) == '#' ? 1 : 0;
                }
            }
            glyphRow[g] = s.bitmap(new Bitmap(5, 5, px));
        }
        while (s.bitmaps.size() < 48) {
            s.bitmap(new Bitmap(1, 1, new int[1]));
        }
        s.bitmap(arrow());
        for (int g = 0; g < SHAPES.length; g++) {
            s.row(glyphRow[g], 0, SHAPES[g] == null ? 0 : 2, 0);
        }
        return s;
    }

    // A 10x10 arrow pointing up, in colour 2.
    static Bitmap arrow() {
        String[] a = {
            "....##....", "...####...", "..######..", ".########.", "##########",
            "...####...", "...####...", "...####...", "...####...", "...####..."};
        int[] px = new int[100];
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                px[y * 10 + x] = a[y].charAt(x) == '#' ? 2 : 0;
            }
        }
        return new Bitmap(10, 10, px);
    }

    // Set 2: the menu art, row 0.
    static TileSet menuArtSet() {
        TileSet s = new TileSet();
        s.bpp = 2;
        s.palettes.add(new int[] {0, 0x36A, 0xFC4, 0x953});
        s.row(s.bitmap(box(12, 20, 3, 2)), 12, 8, 0, s.bitmap(box(36, 36, 1, 2)), 0, 0, 0);
        return s;
    }

    // ---- /i ----

    static int[] refs(String... texts) {
        int[] r = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            r[i] = ref(texts[i]);
        }
        return r;
    }

    static void intArray(Out o, int[] a) {
        o.u8(a.length);
        for (int v : a) {
            o.i32(v);
        }
    }

    static void byteArray(Out o, int... a) {
        o.u8(a.length).bytes(a);
    }

    static byte[] buildInfo() {
        writeTexts();
        int[] menuRoot = refs("NEW GAME", "CONTINUE", "OPTIONS", "HELP", "ABOUT", "EXTRAS", "EXIT");
        int[] menuSound = refs("CHAPTER 1", "CHAPTER 2", "CHAPTER 3", "CHAPTER 4", "CHAPTER 5", "CHAPTER 6", "BACK");
        int[] menuGame = refs("RESUME", "OPTIONS", "HELP", "QUIT");
        int[] menuKeys = refs("SOUND: OFF", "HINTS: OFF", "SOUND: ON", "HINTS: ON");
        int[] menuExtra = refs("TIME", "DAMAGE", "SEEN", "CAUGHT", "SCORE");
        int[] menuHelp = refs("MIN", "HP", "X", "X", "PTS");
        int[] menuOptions = refs("YOU", "TEACHER", "FRIEND", "GUARD", "VOICE", "HINT");
        int[] costTable = new int[16];
        for (int i = 0; i < 8; i++) {
            costTable[2 * i] = ref("MOVE " + (i + 1));
        }
        Out o = new Out();
        o.u16(mainEnd).bytes(java.util.Arrays.copyOf(main, mainEnd));
        byteArray(o, new int[32]); // tileData
        byteArray(o, 0, 2, 0, -2, 2, 2, -2, -2); // dirX
        byteArray(o, -2, 0, 2, 0, -2, 2, 2, -2); // dirY
        byteArray(o, new int[25]); // spriteData1
        byteArray(o, new int[25]); // spriteData2
        intArray(o, costTable);
        intArray(o, new int[] {1 << 2, 1 << 6, 1 << 8, 1 << 4}); // menuMain
        intArray(o, menuOptions);
        intArray(o, menuRoot);
        intArray(o, menuSound);
        intArray(o, menuGame);
        intArray(o, menuExtra);
        intArray(o, menuHelp);
        intArray(o, menuKeys);
        for (int i = 0; i < 12; i++) {
            o.bytes(new byte[42]);
        }
        o.u8(0); // tracks
        o.u16(0); // unit scripts
        for (int i = 0; i < 6; i++) {
            // Tone data for the phone's speaker; the Sound stand-in plays nothing.
            byteArray(o, 2, 74, 58, 64 + i, 1, 0);
        }
        return o.get();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        write(dir, "i", buildInfo());
        Out r = new Out();
        r.bytes(splashSet().build()).bytes(fontSet().build()).bytes(menuArtSet().build());
        write(dir, "r", r.get());
    }
}
