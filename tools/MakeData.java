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

    // A 10x10 arrow pointing down, in colour 2; sprite 257 turns it by (6 - facing) * 90 degrees.
    static Bitmap arrow() {
        String[] a = {
            "...####...", "...####...", "...####...", "...####...", "...####...",
            "##########", ".########.", "..######..", "...####...", "....##...."};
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

    // Set 3: the units. Row 7d + p is pose p facing d; frame list 4k + d is action base 4k facing
    // d, so a unit definition's bytes 0..27 are 0..27. Palettes 0..4 colour the unit types.
    static TileSet unitSet() {
        TileSet s = new TileSet();
        s.bpp = 3;
        int[][] colours = {{0x25C, 0x113}, {0x3A3, 0x131}, {0x777, 0x222}, {0x939, 0x313}, {0xE70, 0x420}};
        for (int[] c : colours) {
            s.palettes.add(new int[] {0, c[0], c[1], 0xE22, 0xFFF});
        }
        int body = s.bitmap(box(10, 16, 1, 2));
        int hurt = s.bitmap(box(10, 16, 3, 2));
        int eye = s.bitmap(box(4, 3, 4, 4));
        int armH = s.bitmap(box(6, 2, 2, 2));
        int armV = s.bitmap(box(2, 6, 2, 2));
        int shieldH = s.bitmap(box(12, 3, 4, 2));
        int shieldV = s.bitmap(box(3, 12, 4, 2));
        int crouch = s.bitmap(box(10, 10, 1, 2));
        int flat = s.bitmap(box(14, 6, 1, 2));
        // The sprite's top edge is the unit's position, which is where shots are aimed.
        int[][] eyeAt = {{4, 1}, {7, 5}, {4, 10}, {0, 5}};
        int[][] arm = {{armV, 5, -6}, {armH, 11, 6}, {armV, 5, 14}, {armH, -5, 6}};
        int[][] shield = {{shieldH, 0, -3}, {shieldV, 11, 1}, {shieldH, 0, 14}, {shieldV, -2, 1}};
        for (int d = 0; d < 4; d++) {
            int ex = eyeAt[d][0] + 1;
            int ey = eyeAt[d][1];
            s.row(eye, ex, ey, 0, body, 1, 0, 0); // idle
            s.row(eye, ex, ey - 1, 0, body, 1, -1, 0); // walking step
            s.row(arm[d][0], arm[d][1], arm[d][2], 0, eye, ex, ey, 0, body, 1, 0, 0); // attack
            s.row(hurt, 1, 0, 0); // hurt
            s.row(shield[d][0], shield[d][1], shield[d][2], 0, eye, ex, ey, 0, body, 1, 0, 0); // defend
            s.row(crouch, 1, 4, 0); // crouch
            s.row(flat, -1, 8, 0); // down
        }
        int[][] poses = {{0}, {1, 0}, {0, 2, 2}, {3, 0}, {4, 4}, {5, 0}, {3, 5, 5, 6, 6, 6}};
        for (int[] pose : poses) {
            for (int d = 0; d < 4; d++) {
                int[] rows = new int[pose.length];
                for (int i = 0; i < pose.length; i++) {
                    rows[i] = 7 * d + pose[i];
                }
                s.list(rows);
            }
        }
        return s;
    }

    // Set 4: cursor (row 0), shots and particles (3, 4), marker and carried-markers icon (5, palette 1),
    // the four timing icons (12..15, palettes 2..5 as they are hit), power icons (16 full, 17 empty).
    static TileSet effectSet() {
        TileSet s = new TileSet();
        s.bpp = 2;
        s.palettes.add(new int[] {0, 0xFF4, 0xF80, 0xFFF});
        s.palettes.add(new int[] {0, 0xFFF, 0xFC0, 0xF00});
        s.palettes.add(new int[] {0, 0x555, 0x999, 0x000});
        s.palettes.add(new int[] {0, 0xDD0, 0xFF8, 0x000});
        s.palettes.add(new int[] {0, 0x0C0, 0x8F8, 0x000});
        s.palettes.add(new int[] {0, 0xC00, 0xF88, 0x000});
        int cursor = s.bitmap(box(9, 9, 0, 1));
        int shot = s.bitmap(box(4, 4, 1, 2));
        int spark = s.bitmap(box(2, 2, 2, 2));
        int marker = s.bitmap(box(8, 8, 2, 3));
        int icon = s.bitmap(box(12, 12, 1, 2));
        int full = s.bitmap(box(7, 7, 1, 2));
        int empty = s.bitmap(box(7, 7, 0, 2));
        s.row(cursor, -4, -4, 0);
        s.row(spark, 0, 0, 0);
        s.row(spark, 0, 0, 0);
        s.row(shot, -2, -2, 0);
        s.row(spark, -1, -1, 0);
        s.row(marker, 0, 0, 0);
        for (int i = 6; i < 12; i++) {
            s.row(spark, 0, 0, 0);
        }
        s.row(icon, -6, -33, 0);
        s.row(icon, 21, -6, 0);
        s.row(icon, -6, 21, 0);
        s.row(icon, -33, -6, 0);
        s.row(full, 0, 0, 0);
        s.row(empty, 0, 0, 0);
        return s;
    }

    // Set 5: name tags, rows 0..4, one colour each.
    static TileSet tagSet() {
        TileSet s = new TileSet();
        s.bpp = 3;
        s.palettes.add(new int[] {0, 0x25C, 0x3A3, 0x777, 0x939, 0xE70, 0xFFF, 0x000});
        for (int c = 1; c <= 5; c++) {
            s.row(s.bitmap(box(12, 12, c, 6)), 0, 0, 0);
        }
        return s;
    }

    // ---- map cells (/t) and the map (/m) ----

    static byte[] buildCells() {
        int[] palette = {0, 0x764, 0x653, 0x555, 0x888, 0xEE8, 0xCC6, 0x850, 0x530, 0x999, 0x000, 0x432};
        // floor, wall, lit floor, closed door, open doorway: fill and edge colours.
        int[][] cells = {{1, 2}, {3, 4}, {5, 6}, {7, 8}, {11, 11}};
        Out o = new Out();
        o.u8(palette.length);
        Bits b = new Bits();
        for (int c : palette) {
            b.put(12, c);
        }
        o.bytes(b.get());
        o.u16(cells.length * 144 + 16).u8(cells.length).u8(1);
        for (int[] c : cells) {
            for (int y = 0; y < 12; y++) {
                for (int x = 0; x < 12; x++) {
                    o.u8(x == 0 || y == 0 ? c[1] : c[0]);
                }
            }
        }
        // A small stone, 4x4 at (4, 4), drawn over the floor as an overlay cell.
        o.u8(4 << 4 | 4).u8(3 << 4 | 3);
        for (int i = 0; i < 16; i++) {
            o.u8(9);
        }
        return o.get();
    }

    // Tile numbers of the map's characters; TILES holds each tile's base cell, two overlay cells
    // (255 none) and flags (bit 6 lit, bit 7 blocking).
    static final String TILE_CHARS = ".#LDo_";
    static final int[][] TILES = {
        {0, 255, 255, 0}, {1, 255, 255, 0x80}, {2, 255, 255, 0x40}, {3, 255, 255, 0x80}, {0, 5, 255, 0},
        {4, 255, 255, 0},
    };

    static final String[] MAP = {
        "################################################################",
        "#.....#....#.................................#........#.......#",
        "#.....#....#.................................#........#.......#",
        "#..........#.................................#........####.####",
        "#...........................LL...............#................#",
        "...........o................LL...............D................#",
        "............................LL...............D................#",
        "#...........................LL...............#................#",
        "#..........#.................................#................#",
        "#.....#....#.................................#................#",
        "#.....#....#.................................#................#",
        "################################################################",
        "################################################################",
        "#..............................................................#",
        "#..............................................................#",
        "#..............................................................#",
        "#..............................................................#",
        "#...#########################..................................#",
        "#..............................................................#",
        "#..............................................................#",
        "#..............................................................#",
        "#..............................................................#",
        "#..............................................................#",
        "################################################################",
    };

    static byte[] buildMap() {
        int w = MAP[0].length();
        Out o = new Out();
        o.u8(1).u8(w).u8(MAP.length);
        for (String row : MAP) {
            for (int x = 0; x < w; x++) {
                o.u8(TILE_CHARS.indexOf(x < row.length() ? row.charAt(x) : '#'));
            }
        }
        o.u8(0); // the tile layer this map uses
        o.u16(TILES.length).u8(1);
        for (int i = 0; i < (TILES.length + 7) / 8; i++) {
            o.u8(255);
        }
        for (int[] t : TILES) {
            o.bytes(t);
        }
        return o.get();
    }

    // ---- unit scripts and levels (/l) ----

    // Unit script commands, 4 bits each, with their arguments.
    static class Script {
        final Bits bits = new Bits();

        Script walk(int cmd, int dir, int px) {
            // Steps of 64 move 2 px each (dirX and dirY have magnitude 2).
            bits.put(4, cmd).put(2, dir).put(6, px / 2 - 1);
            return this;
        }

        Script cmd(int c) {
            bits.put(4, c);
            return this;
        }
    }

    static final int WALK = 0, WAIT_WATCHING = 1, TAKE_CONTROL = 2, RESTART = 3, WALK_WATCHING = 4, END_WAIT = 5,
            TURN_PAGE = 6, WALK_CATCHING = 7, WAIT = 8, DROP_SHOT = 9, ATTACK = 10;

    static byte[] buildUnitScripts(Script... scripts) {
        Out o = new Out();
        int at = 2 * scripts.length;
        for (Script sc : scripts) {
            o.u16(at);
            at += sc.bits.size();
        }
        for (Script sc : scripts) {
            o.bytes(sc.bits.get());
        }
        return o.get();
    }

    // Room script writer: ops start on a fresh byte, their arguments follow in bits.
    static class Ops {
        final Bits bits = new Bits();

        Ops op(int op) {
            bits.align();
            bits.u8(op);
            return this;
        }

        Ops arg(int n, int v) {
            bits.put(n, v);
            return this;
        }

        Ops text(String s, int end) {
            for (byte c : stream(s, end)) {
                bits.u8(c);
            }
            return this;
        }

        // Op 4 kind 0: a dialog. Each part is a speaker and its text; a text may hold '|' pages.
        Ops dialog(Object... parts) {
            op(4).arg(2, 0);
            for (int i = 0; i < parts.length; i += 2) {
                arg(8, (Integer) parts[i]);
                text((String) parts[i + 1], i + 2 < parts.length ? 253 : 251);
            }
            return this;
        }

        // A battle's trigger list: u16 length, then per entry its length, condition op and script.
        Ops triggers(Ops... entries) {
            Out list = new Out();
            for (Ops e : entries) {
                byte[] b = e.bits.get();
                list.u8(b.length).bytes(b);
            }
            bits.align();
            bits.put(16, list.size());
            bits.raw(list.get());
            return this;
        }

        Ops fullText(String s) {
            return op(4).arg(2, 2).text(s, 251);
        }

        Ops end() {
            return op(255);
        }
    }

    static class Level {
        final Out units = new Out();
        int unitCount;
        final Ops opening = new Ops();
        final List<int[]> rooms = new ArrayList<>();
        final List<Ops> roomScripts = new ArrayList<>();

        // mode: direction | action (40 runs the unit's script); wait in ms for its wait commands.
        Level unit(int type, int x, int y, int mode, int script, int wait) {
            units.u8(type).u16(x).u16(y).u8(mode).u8(script).u16(wait);
            unitCount++;
            return this;
        }

        // A room from cell (cx, cy), w x h px; its script starts with its trigger op.
        Ops room(int cx, int cy, int w, int h) {
            rooms.add(new int[] {cx, cy, w, h});
            Ops ops = new Ops();
            roomScripts.add(ops);
            return ops;
        }

        byte[] build() {
            Out o = new Out();
            o.u8(unitCount).bytes(units.get());
            byte[] open = opening.bits.get();
            o.u8(rooms.size()).u16(open.length);
            Out data = new Out().bytes(open);
            for (int i = 0; i < rooms.size(); i++) {
                byte[] sc = roomScripts.get(i).bits.get();
                int[] r = rooms.get(i);
                o.u8(r[0]).u8(r[1]).u8(r[2]).u8(r[3]).u16(sc.length);
                data.bytes(sc);
            }
            if (data.size() >= 16384) {
                throw new IllegalStateException("room data too long");
            }
            o.bytes(data.get()).u8(0);
            byte[] body = o.get();
            return new Out().u16(body.length).bytes(body).get();
        }
    }

    static final int PLAYER = 0, GUARD = 1, TEACHER = 2, KEEPER = 3, CATCHER = 4, DROPPER = 5, ATTACKER = 6, TRAINER = 7,
            CHAMPION = 8, HELPER = 9;
    static final int SPEAKER_YOU = 0, SPEAKER_TEACHER = 1, SPEAKER_GUARD = 3, SPEAKER_HINT = 5;

    static Level level1() {
        Level l = new Level();
        l.unit(PLAYER, 24, 60, 1, 255, 0);
        l.unit(GUARD, 364, 60, 40, 2, 1500);
        l.unit(TEACHER, 690, 100, 0, 3, 1500);
        l.opening.op(22).arg(8, 4).arg(8, 8) // a marker near the start
                .dialog(SPEAKER_TEACHER, "THE KEY TO THE OLD HALL\nLIES BEHIND THE GUARD.|STAY OFF THE LIT FLOOR\nWHEN HE LOOKS YOUR WAY.",
                        SPEAKER_YOU, "I WILL BE CAREFUL.")
                .dialog(SPEAKER_HINT, "WALK WITH THE ARROWS\nOR WITH 2, 4, 6 AND 8.")
                .end();
        l.room(6, 1, 24, 120).fullText("THE HALL IS QUIET.\nSOMEWHERE A DOOR CREAKS.").end(); // 0
        l.room(12, 1, 24, 120).op(5).end(); // 1: save
        l.room(16, 1, 24, 120).op(10).arg(8, 253) // 2: the cloak is allowed from here
                .dialog(SPEAKER_HINT, "5 PUTS ON YOUR CLOAK WHEN\nYOU CARRY NO MARKER.").end();
        // 3: an arrow towards the door, 63 px right of the room's centre, facing right.
        l.room(36, 1, 60, 120).op(11).arg(7, 64 + 63).arg(7, 64 - 6).arg(2, 1).end();
        // 4: the door; 5 here opens it for about 3 s (the doorway cells swap in).
        l.room(44, 5, 24, 24).op(13).arg(8, 0).arg(12, 546).arg(12, 50)
                .arg(8, tile('.')).arg(8, tile('_')).arg(8, tile('.')).arg(8, tile('_')).end();
        l.room(46, 4, 24, 84).op(10).arg(8, 252).op(10).arg(8, 0) // 5: no cloak here; the helper may come
                .dialog(SPEAKER_HINT, "0 CALLS YOUR FRIEND.\nONLY A SMALL ONE FITS\nUP THE NARROW GAP.").end();
        l.room(55, 1, 84, 24).op(10).arg(8, 254).end(); // 6: the helper's way out
        l.room(50, 4, 24, 84) // 7: a short scene
                .op(0).arg(8, 2) // pan to the teacher
                .op(9).arg(8, 125) // wait 500 ms
                .op(2) // fade out
                .op(6).arg(2, 0).arg(6, KEEPER).arg(12, 610).arg(12, 48) // add a keeper facing up
                .op(16).arg(1, 1).arg(7, 4).arg(12, 610).arg(12, 48) // ... and give it script 4
                .op(7) // fade in
                .op(9).arg(8, 255) // wait until the keeper ends the wait
                .op(8) // remove it
                .op(21).arg(8, 2) // the cloak room is done
                .op(17).arg(8, 1) // the save room saves again
                .op(10).arg(8, 3) // three markers
                .op(18).arg(8, 5) // press 5 once: one is dropped
                .op(14).arg(8, 49).arg(8, 9).arg(4, 2).arg(4, 1).arg(8, tile('L')).arg(8, tile('L')) // a lit rug
                .end();
        l.room(60, 4, 24, 84) // 8: the end of the level
                .op(21).arg(8, 8)
                .op(10).arg(8, 255) // the helper stays away
                .op(16).arg(1, 1).arg(7, 3).arg(12, 690).arg(12, 100) // the teacher narrates
                .op(4).arg(2, 1).text("THE TEACHER OPENS A GATE\nAT THE BACK OF THE HALL.|BEYOND IT LIES THE\nTRAINING ROOM.", 251)
                .op(1).arg(2, 1).arg(6, 2).arg(12, 24).arg(12, 160) // into level 2
                .end();
        return l;
    }

    static Ops hint(int op, String text) {
        return new Ops().op(op).dialog(SPEAKER_HINT, text).end();
    }

    // Entered from level 1 with no units of its own; the player comes in at (24, 160).
    static Level level2() {
        Level l = new Level();
        l.opening.op(14).arg(8, 12).arg(8, 19).arg(4, 1).arg(4, 1).arg(8, tile('D')) // the crate, sprite 0
                .dialog(SPEAKER_TEACHER, "SHOW ME WHAT YOU LEARNT.\nTHE CRATE DOWN THERE\nNEEDS A PUSH, TOO.|AND KEEP AWAY FROM THE\nCHAMPION AT THE BACK.").end();
        l.room(8, 18, 24, 60).op(21).arg(8, 0) // 0: the crate slides 4 steps left on its own
                .op(20).arg(4, 8 - 4).arg(4, 4).arg(1, 0).end();
        l.room(16, 18, 24, 60).op(21).arg(8, 1) // 1: push the crate by hitting boxes within 30 s
                .op(20).arg(4, 8 - 6).arg(4, 4).arg(1, 1).arg(7, 30)
                .dialog(SPEAKER_HINT, "TOO SLOW. STEP BACK IN\nTO TRY AGAIN.").op(17).arg(8, 1).end();
        l.room(58, 13, 24, 120).op(3).arg(8, 4).end(); // 2: won; level 4 is next
        // 3: a practice battle across the corridor. Op 15 saves no reader before its fade, and a
        // trigger scan goes on through the later rooms, so a message hands over first.
        l.room(20, 13, 24, 48).op(21).arg(8, 3).dialog(SPEAKER_TEACHER, "FIRST, A PRACTICE FIGHT.")
                .op(15).arg(8, TRAINER).arg(8, 30).arg(8, 12)
                .triggers(hint(23, "PICK A MOVE, THEN PRESS 5\nWHEN THE RING IS ON A BOX."),
                        hint(24, "TOO EARLY!"), hint(25, "TOO LATE!"), hint(26, "JUST SO."),
                        hint(27, "A HIT. THE MIDDLE OF\nA BOX COUNTS TWICE."),
                        hint(28, "PRESS 5 AS A SHOT COMES\nAT YOU TO DEFEND."), hint(29, "A PERFECT HIT!"))
                .dialog(SPEAKER_TEACHER, "WELL FOUGHT.").end();
        // 4: the champion, off the way in the lower hall, for those who dare.
        l.room(40, 18, 24, 60).op(21).arg(8, 4).dialog(SPEAKER_GUARD, "NOBODY BEATS ME.")
                .op(15).arg(8, CHAMPION).arg(8, 30).arg(8, 12).triggers()
                .dialog(SPEAKER_TEACHER, "YOU BEAT THE CHAMPION!").end();
        return l;
    }

    // A short level in the lower map: the player at (24, 160), a win room 100 px to the right that
    // names the next level, and what `extra` adds (hazards, a battle, an opening).
    static Level shortLevel(int next, java.util.function.Consumer<Level> extra) {
        Level l = new Level();
        l.unit(PLAYER, 24, 160, 1, 255, 0);
        extra.accept(l);
        l.opening.end();
        l.room(10, 13, 24, 48).op(3).arg(8, next).end();
        return l;
    }

    // A battle on the way to the win room; a message hands over before op 15.
    static void battleRoom(Level l, int enemy) {
        l.room(5, 13, 24, 48).op(21).arg(8, 0).dialog(SPEAKER_GUARD, "FIGHT ME FIRST.")
                .op(15).arg(8, enemy).arg(8, 30).arg(8, 12).triggers().end();
    }

    static Level chainLevel(int n) {
        switch (n) {
            case 4: // a dropper beside the way
                return shortLevel(8, l -> l.unit(DROPPER, 120, 220, 40, 6, 1500));
            case 8: // a catcher walking the lower hall
                return shortLevel(9, l -> l.unit(CATCHER, 100, 240, 40, 5, 0));
            case 9:
                return shortLevel(10, l -> battleRoom(l, TRAINER));
            case 10:
                return shortLevel(15, l -> l.unit(GUARD, 300, 240, 40, 2, 1500));
            case 15:
                return shortLevel(16, l -> l.unit(DROPPER, 60, 220, 40, 6, 1000).unit(DROPPER, 200, 220, 40, 6, 1200));
            case 16:
                return shortLevel(23, l -> l.unit(CATCHER, 60, 250, 40, 5, 0).unit(DROPPER, 200, 220, 40, 6, 1500));
            case 23: // the helper comes from the left here
                return shortLevel(24, l -> l.opening.op(10).arg(8, 0));
            default: // 24: an attacker that strikes after 20 s, and a last battle
                return shortLevel(255, l -> {
                    l.unit(ATTACKER, 400, 240, 40, 7, 20000);
                    battleRoom(l, TRAINER);
                });
        }
    }

    static int tile(char c) {
        return TILE_CHARS.indexOf(c);
    }

    static byte[] buildLevels() {
        Out o = new Out();
        for (int n = 0; n < 25; n++) {
            if (n == 1) {
                o.bytes(level1().build());
            } else if (n == 2) {
                o.bytes(level2().build());
            } else if (n == 4 || n == 8 || n == 9 || n == 10 || n == 15 || n == 16 || n == 23 || n == 24) {
                o.bytes(chainLevel(n).build());
            } else {
                o.u16(0);
            }
        }
        return o.get();
    }

    // ---- /i ----

    // A unit definition: frame lists 0..27 of set 3, its palette, name tag row of set 5, health,
    // body box, kind, speed, shot offsets at muzzleOffsets 0, battle bonus and moves mask.
    static byte[] unitDef(int palette, int tag, int health, int bodyX, int bodyW, int kind, int speed, int bonus,
            int moves) {
        byte[] d = new byte[42];
        for (int i = 0; i < 28; i++) {
            d[i] = (byte) i;
        }
        byte[] rest = {3, (byte) palette, 5, (byte) tag, (byte) health, (byte) bodyX, 8, (byte) bodyW, 8, (byte) kind,
            (byte) speed, 0, (byte) bonus, (byte) moves};
        System.arraycopy(rest, 0, d, 28, rest.length);
        return d;
    }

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
        int[] menuLevels = refs("CHAPTER 1", "CHAPTER 2", "CHAPTER 3", "CHAPTER 4", "CHAPTER 5", "CHAPTER 6", "BACK");
        int[] menuGame = refs("RESUME", "OPTIONS", "HELP", "QUIT");
        int[] optionTexts = refs("SOUND: OFF", "HINTS: OFF", "SOUND: ON", "HINTS: ON");
        int[] statLabels = refs("TIME", "DAMAGE", "SEEN", "CAUGHT", "SCORE");
        int[] statUnits = refs("MIN", "HP", "X", "X", "PTS");
        int[] messageTitles = refs("YOU", "TEACHER", "FRIEND", "GUARD", "VOICE", "HINT");
        // A battle move's name and the flags of its shot: bits 0..4 row and 5..7 set of its tile
        // (sign bit: lightning), 11..15 lifetime x128 ms, 16..20 speed, 21..25 damage / 2, 26 hits
        // units, 27 collides with other such shots, 28 bounces, 29 falls.
        String[] moves = {"SPARK", "BOLT", "GUST", "HAIL", "SPARK", "SPARK", "SPARK", "SPARK"};
        int shot = 3 | 4 << 5 | 15 << 11 | 1 << 26;
        int[] flags = {shot | 10 << 16 | 20 << 21, 1 << 31 | 1 | 15 << 11 | 12 << 16 | 31 << 21 | 1 << 26,
            shot | 8 << 16 | 10 << 21 | 1 << 27, 4 | 4 << 5 | 20 << 11 | 8 << 16 | 10 << 21 | 1 << 26 | 1 << 28 | 1 << 29};
        int[] attackTable = new int[16];
        for (int i = 0; i < 8; i++) {
            attackTable[2 * i] = ref(moves[i]);
            attackTable[2 * i + 1] = flags[i < 4 ? i : 0];
        }
        Out o = new Out();
        o.u16(mainEnd).bytes(java.util.Arrays.copyOf(main, mainEnd));
        // muzzleOffsets: where shots start, from a unit's position, facing up, right, down, left.
        byteArray(o, 6, 0, 12, 2, 6, 14, 0, 2);
        byteArray(o, 0, 2, 0, -2, 2, 2, -2, -2); // dirX
        byteArray(o, -2, 0, 2, 0, -2, 2, 2, -2); // dirY
        byteArray(o, new int[25]); // clashBurst
        byteArray(o, new int[25]); // hitBurst
        intArray(o, attackTable);
        intArray(o, new int[] {1 << 2, 1 << 6, 1 << 8, 1 << 4}); // dirKeys
        intArray(o, messageTitles);
        intArray(o, menuRoot);
        intArray(o, menuLevels);
        intArray(o, menuGame);
        intArray(o, statLabels);
        intArray(o, statUnits);
        intArray(o, optionTexts);
        for (int type = 0; type < 12; type++) {
            switch (type) {
                case PLAYER:
                    // 14 px wide: too wide for the one-cell gaps that only the helper fits.
                    o.bytes(unitDef(0, 0, 100, -1, 14, 0, 2, 0, 0x0F));
                    break;
                case GUARD:
                    o.bytes(unitDef(2, 2, 100, 1, 10, 4, 2, 0, 0));
                    break;
                case TEACHER:
                    o.bytes(unitDef(3, 3, 100, 1, 10, 1, 2, 0, 0));
                    break;
                case HELPER:
                    o.bytes(unitDef(1, 1, 100, 2, 8, 9, 2, 0, 0));
                    break;
                case TRAINER: // gains power at about a third of its chances
                    o.bytes(unitDef(3, 3, 60, 1, 10, 1, 2, -40, 0x03));
                    break;
                case CHAMPION: // gains power at every chance
                    o.bytes(unitDef(4, 4, 100, 1, 10, 1, 2, 127, 0x03));
                    break;
                default:
                    o.bytes(unitDef(4, 4, 60, 1, 10, 1, 2, 0, 0x0F));
                    break;
            }
        }
        // Tracks: points (x, y, duration x8 ms) round the four timing boxes. Track 1 is the pay
        // game's; the c-th listed battle move uses tracks 2c and 2c + 1: move 0 slow, move 1 fast.
        int[] durations = {200, 200, 60, 60, 120, 120, 120, 120};
        o.u8(durations.length);
        for (int d : durations) {
            byteArray(o, 0, -27, d, 27, 0, d, 0, 27, d, -27, 0, d);
        }
        byte[] scripts = buildUnitScripts(
                new Script().walk(WALK, 3, 32).cmd(TAKE_CONTROL), // 0: the helper comes in from the right
                new Script().walk(WALK, 1, 32).cmd(TAKE_CONTROL), // 1: ... and from the left
                new Script().walk(WALK_WATCHING, 3, 4).cmd(WAIT_WATCHING).walk(WALK_WATCHING, 1, 4)
                        .cmd(WAIT_WATCHING).cmd(RESTART), // 2: the guard of level 1
                new Script().cmd(WAIT).cmd(TURN_PAGE).cmd(WAIT).cmd(TURN_PAGE).cmd(WAIT).cmd(TURN_PAGE)
                        .cmd(RESTART), // 3: the teacher turns the narration's pages
                new Script().walk(WALK, 2, 24).cmd(END_WAIT).cmd(RESTART), // 4: the keeper walks down
                new Script().walk(WALK_CATCHING, 1, 48).walk(WALK_CATCHING, 3, 48).cmd(RESTART), // 5: catcher
                new Script().cmd(DROP_SHOT).cmd(WAIT).cmd(RESTART), // 6: dropper
                new Script().cmd(WAIT).cmd(ATTACK)); // 7: attacker, after its wait
        o.u16(scripts.length).bytes(scripts);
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
        r.bytes(unitSet().build()).bytes(effectSet().build()).bytes(tagSet().build());
        write(dir, "r", r.get());
        write(dir, "t", buildCells());
        write(dir, "m", buildMap());
        write(dir, "l", buildLevels());
    }
}
