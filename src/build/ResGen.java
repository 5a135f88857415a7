/*
 * Turns three text sources into the binary tables, placeholder PNG images and one-note MIDI files
 * that the game loads, all written into one output directory. main sets the shared static output
 * directory first, because write and png resolve every file name against it, then runs each
 * generator in turn. Each generator builds its bytes in memory through a DataOutputStream, which
 * writes big-endian, and writes the finished file in one call. Source errors such as a bad number
 * or a missing field throw, and main passes them on, so the run stops at the first bad row.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build-time generator (Java SE, run by the Maven build): turns the readable sources in src/main/res
 * (lang.txt, sprites.txt, world.txt) into the suite's binary resources, in the formats GameCore,
 * SpriteSheet and QuestCanvas read. Images, font glyph images and sounds are plain placeholders.
 * Usage: java ResGen.java SOURCE_DIR OUTPUT_DIR
 */
public class ResGen {
    /**
     * Output directory shared by write and png; null until main assigns it.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        File src = new File(args[0]);
        out = new File(args[1]);
        // Creates the directory and any missing parents; an existing directory is left as is.
        out.mkdirs();
        lang(lines(new File(src, "lang.txt")));
        fonts();
        sprites(lines(new File(src, "sprites.txt")));
        world(lines(new File(src, "world.txt")));
        images();
        sounds();
    }

    /**
     * Drops blank rows and rows whose trimmed text starts with '#'. A row containing '|' is split
     * on '|' with limit -1, so trailing empty fields stay and fields keep their spaces, e.g. "3|
     * Hi|Salut|" gives ["3"," Hi","Salut",""]. Any other row is trimmed and split on runs of
     * whitespace, e.g. "map 1 20 15 3" gives five fields.
     */
    static List<String[]> lines(File f) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (!t.isEmpty() && !t.startsWith("#")) list.add(line.contains("|") ? line.split("\\|", -1) : t.split("\\s+"));
        }
        return list;
    }

    /**
     * Replaces any existing file of that name.
     */
    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) { f.write(data); }
    }

    static void png(String name, BufferedImage img) throws IOException {
        ImageIO.write(img, "png", new File(out, name));
    }

    // /LANG: language count, each language's table offset, string count, length size (2), offloaded count + 1 (none),
    // then per language every string as length + ISO-8859-1 bytes; '~' in the source is a line break
    static void lang(List<String[]> rows) throws IOException {
        TreeMap<Integer, String[]> texts = new TreeMap<>();
        // Sorted by id, so lastKey is the highest id; a repeated id keeps the later row. Pipe
        // fields are untrimmed, hence the trim on the id.
        for (String[] r : rows) texts.put(Integer.parseInt(r[0].trim()), r);
        // Ids missing between 0 and the highest get empty strings below. Every row needs fields 1
        // and 2 for the two languages, and an empty source makes lastKey throw.
        int count = texts.lastKey() + 1, languages = 2;
        ByteArrayOutputStream[] tables = new ByteArrayOutputStream[languages];
        for (int l = 0; l < languages; l++) {
            tables[l] = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(tables[l]);
            for (int i = 0; i < count; i++) {
                String[] r = texts.get(i);
                // ISO-8859-1 encoding turns characters outside Latin-1 into '?'.
                byte[] b = (r == null ? "" : r[1 + l].replace('~', '\n')).getBytes(StandardCharsets.ISO_8859_1);
                // Two-byte big-endian length, matching the length size of 2 written in the header.
                d.writeShort(b.length);
                d.write(b);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(languages);
        // The header is one language byte, two offset bytes per language, then three bytes (count,
        // length size, offloaded), so 4 + 2 * languages. With two languages the first table starts
        // at byte 8 and the second at 8 plus the first table's size.
        int offset = 4 + languages * 2;
        for (int l = 0; l < languages; l++) { d.writeShort(offset); offset += tables[l].size(); }
        // writeByte keeps the low 8 bits, so the count reads back as written only up to 255.
        d.writeByte(count);
        d.writeByte(2);
        d.writeByte(1);
        for (int l = 0; l < languages; l++) tables[l].writeTo(d);
        write("LANG", bytes.toByteArray());
    }

    // /FONn.fnt: glyph count, then code, x, y, advance, height per glyph; /FONn: the glyph image (placeholder)
    static void fonts() throws IOException {
        int[][] sizes = {{8, 13}, {6, 11}}; // font 0 titles, font 1 body text
        List<Integer> codes = new ArrayList<>();
        // Codes 32..126 and 161..254: 95 + 94 = 189 glyphs, which fits the one-byte count.
        for (int c = 32; c < 255; c++) if (c < 127 || c > 160) codes.add(c);
        for (int f = 0; f < 2; f++) {
            // Sixteen cells per row, so 189 glyphs need (189 + 15) / 16 = 12 rows. Font 0 gives a
            // 128x156 image and font 1 a 96x132 image.
            int w = sizes[f][0], h = sizes[f][1], rows = (codes.size() + 15) / 16;
            BufferedImage img = new BufferedImage(16 * w, rows * h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(f == 0 ? new Color(0xFFE080) : Color.WHITE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeByte(codes.size());
            for (int i = 0; i < codes.size(); i++) {
                int x = (i % 16) * w, y = (i / 16) * h, c = codes.get(i);
                // Every glyph gets the cell width as its advance and the cell height. The largest
                // x (15 * 8 = 120) and y (11 * 13 = 143) still fit in a byte.
                d.writeByte(c); d.writeByte(x); d.writeByte(y); d.writeByte(w); d.writeByte(h);
                // If making the font or drawing throws, each cell except the space gets an
                // outlined box instead, so the image still marks every glyph.
                try {
                    g.setFont(new Font(Font.MONOSPACED, f == 0 ? Font.BOLD : Font.PLAIN, h - 2));
                    // The baseline sits 3 pixels above the cell's bottom edge.
                    g.drawString(String.valueOf((char) c), x, y + h - 3);
                } catch (Throwable noFonts) {
                    if (c != 32) g.drawRect(x + 1, y + 2, w - 3, h - 5);
                }
            }
            write("FON" + f + ".fnt", bytes.toByteArray());
            png("FON" + f, img);
        }
    }

    // /NAME.spr: frame count, then x, y (short), w, h (ubyte), offX, offY (byte) per frame;
    // animation count, then per animation its step count and frame (ubyte), ms (ushort) per step.
    // /NAME: each frame a flat block of the sheet's colour (placeholder art)
    static void sprites(List<String[]> rows) throws IOException {
        // The inner loop advances this same index. Rows before the first "sheet" row are skipped.
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i)[0].equals("sheet")) continue;
            String name = rows.get(i)[1];
            Color color = new Color(Integer.parseInt(rows.get(i)[2], 16));
            List<int[]> frames = new ArrayList<>();
            TreeMap<Integer, String[]> anims = new TreeMap<>();
            // Frames are packed left to right into rows at most 256 pixels wide. For 100-wide
            // frames, the first two sit at x 0 and 100; the third would end at 300, so it starts a
            // new row at y equal to the tallest frame so far.
            int x = 0, y = 0, rowH = 0, width = 1;
            for (i++; i < rows.size() && !rows.get(i)[0].equals("sheet"); i++) {
                String[] r = rows.get(i);
                // Animation rows are "anim index frame:ms ...", kept by index.
                if (r[0].equals("anim")) { anims.put(Integer.parseInt(r[1]), r); continue; }
                // Frame rows give an index "a-b" or a single "a", then w, h, offX, offY shared by
                // every frame in that range. A range must start at the current frame count, e.g.
                // after "0-3" the next must start at 4, so file order equals frame index.
                String[] range = r[1].split("-");
                if (Integer.parseInt(range[0]) != frames.size()) throw new IOException(name + ": frames out of order at " + r[1]);
                for (int n = Integer.parseInt(range[0]); n <= Integer.parseInt(range[range.length - 1]); n++) {
                    int w = Integer.parseInt(r[2]), h = Integer.parseInt(r[3]);
                    if (x + w > 256) { x = 0; y += rowH; rowH = 0; }
                    frames.add(new int[] {x, y, w, h, Integer.parseInt(r[4]), Integer.parseInt(r[5])});
                    x += w; rowH = Math.max(rowH, h); width = Math.max(width, x);
                }
            }
            // Steps back so the outer loop's i++ lands on the next "sheet" row instead of skipping
            // it.
            i--;
            // The height y + rowH includes the last, unfinished row.
            BufferedImage img = new BufferedImage(width, y + rowH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeByte(frames.size());
            for (int[] f : frames) {
                // A 1-pixel border in the darker colour around each frame, then the frame's inner
                // fill.
                g.setColor(color.darker());
                g.fillRect(f[0], f[1], f[2], f[3]);
                g.setColor(color);
                g.fillRect(f[0] + 1, f[1] + 1, f[2] - 2, f[3] - 2);
                // x and y are signed shorts and the offsets signed bytes (-128..127), matching the
                // readShort and readByte calls in SpriteSheet.
                d.writeShort(f[0]); d.writeShort(f[1]); d.writeByte(f[2]); d.writeByte(f[3]); d.writeByte(f[4]); d.writeByte(f[5]);
            }
            // The count is the highest index + 1; a gap in the indices throws below.
            d.writeByte(anims.isEmpty() ? 0 : anims.lastKey() + 1);
            for (int a = 0; !anims.isEmpty() && a <= anims.lastKey(); a++) {
                String[] r = anims.get(a);
                if (r == null) throw new IOException(name + ": animation " + a + " missing");
                // Steps are the fields after "anim" and the index.
                d.writeByte(r.length - 2);
                for (int s = 2; s < r.length; s++) {
                    String[] step = r[s].split(":");
                    if (Integer.parseInt(step[0]) >= frames.size()) throw new IOException(name + ": animation " + a + " shows a missing frame");
                    d.writeByte(Integer.parseInt(step[0]));
                    // Unsigned short, 0..65535 ms; SpriteSheet adds these up for the loop length.
                    d.writeShort(Integer.parseInt(step[1]));
                }
            }
            write(name + ".spr", bytes.toByteArray());
            png(name, img);
        }
    }

    // /MAPZ: the collision tables (tile ids > 0, building ids < 0), an offset for each map slot 0..15,
    // then the maps: cols, rows, background, tiles, two spare bytes, spawners, zones, rects, actors.
    // /quests.dat: quest count, then the 8 bytes of each quest.
    static void world(List<String[]> rows) throws IOException {
        // One-entry tables are used when the source has no solid or solidB row.
        byte[] solid = new byte[1], solidB = new byte[1];
        ByteArrayOutputStream quests = new ByteArrayOutputStream();
        int questCount = 0;
        byte[][] maps = new byte[16][];
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            if (r[0].equals("solid") || r[0].equals("solidB")) {
                // r[1] is the table length, then entries "a-b=hex" or "a=hex"; "3-5=1F" sets
                // entries 3, 4 and 5 to 0x1F.
                byte[] table = new byte[Integer.parseInt(r[1])];
                for (int n = 2; n < r.length; n++) {
                    String[] p = r[n].split("=");
                    String[] range = p[0].split("-");
                    for (int t = Integer.parseInt(range[0]); t <= Integer.parseInt(range[range.length - 1]); t++) table[t] = (byte) Integer.parseInt(p[1], 16);
                }
                if (r[0].equals("solid")) solid = table; else solidB = table;
            } else if (r[0].equals("quest")) {
                // Each of the eight values is stored as its low byte.
                for (int n = 1; n <= 8; n++) quests.write(Integer.parseInt(r[n]));
                questCount++;
            } else if (r[0].equals("map")) {
                // Fields are id, cols, rows, background. The id must be 0..15, or storing into
                // maps throws.
                int id = Integer.parseInt(r[1]), cols = Integer.parseInt(r[2]), height = Integer.parseInt(r[3]);
                int[][] tiles = new int[height][cols];
                List<int[]> spawners = new ArrayList<>(), zones = new ArrayList<>(), rects = new ArrayList<>(), actors = new ArrayList<>();
                // Only another "map" row ends a map block, so solid and quest rows must come
                // before the first map or they fail as map lines.
                for (i++; i < rows.size() && !rows.get(i)[0].equals("map"); i++) {
                    String[] m = rows.get(i);
                    int[] v = new int[m.length - 1];
                    for (int n = 1; n < m.length; n++) v[n - 1] = Integer.parseInt(m[n]);
                    if (m[0].equals("fill")) {
                        // fill x y w h tile sets the rectangle's tiles; it must lie inside the
                        // map.
                        for (int ty = v[1]; ty < v[1] + v[3]; ty++) for (int tx = v[0]; tx < v[0] + v[2]; tx++) tiles[ty][tx] = v[4];
                    } else if (m[0].equals("spawner")) spawners.add(v);
                    else if (m[0].equals("zone")) zones.add(v);
                    else if (m[0].equals("rect")) rects.add(v);
                    else if (m[0].equals("actor")) actors.add(v);
                    else throw new IOException("map " + id + ": unknown line " + m[0]);
                }
                // Same step back as in sprites, so the next "map" row is not skipped.
                i--;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(bytes);
                d.writeByte(cols); d.writeByte(height); d.writeByte(Integer.parseInt(r[4]));
                // Row-major, top row first.
                for (int[] row : tiles) for (int t : row) d.writeByte(t);
                d.writeByte(0); d.writeByte(0);
                d.writeByte(spawners.size()); // kind, x, y, count
                // Kind and count are stored one higher than in the source.
                for (int[] s : spawners) { d.writeByte(s[0] + 1); d.writeByte(s[1]); d.writeByte(s[2]); d.writeByte(s[3] + 1); }
                d.writeByte(zones.size()); // type, x0, y0, x1, y1, targets...
                for (int[] z : zones) {
                    for (int n = 0; n < 5; n++) d.writeByte(z[n]);
                    d.writeByte(z.length - 5);
                    // Each target is stored one higher than in the source.
                    for (int n = 5; n < z.length; n++) d.writeByte(z[n] + 1);
                }
                d.writeByte(rects.size()); // colour, x, y, w, h
                for (int[] c : rects) for (int n : c) d.writeByte(n);
                d.writeByte(actors.size()); // kind, x, y, params...
                for (int[] a : actors) {
                    // Kind, parameter count, the parameters each plus one, and then x, y; in the
                    // source x and y come before the parameters.
                    d.writeByte(a[0]); d.writeByte(a.length - 3);
                    for (int n = 3; n < a.length; n++) d.writeByte(a[n] + 1);
                    d.writeByte(a[1]); d.writeByte(a[2]);
                }
                maps[id] = bytes.toByteArray();
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(solid.length); d.write(solid);
        d.writeByte(solidB.length); d.write(solidB);
        // cols 1, rows 1, background 0, a single tile 1, two spare bytes, then four zero counts:
        // 10 bytes.
        byte[] empty = {1, 1, 0, 1, 0, 0, 0, 0, 0, 0}; // the smallest valid map, for slots nothing reaches
        // The offset table holds 16 ints (64 bytes). Each offset counts from just after its own
        // int. Slot 0's map starts at byte 64, so 60 is stored; if that map is 300 bytes, slot 1's
        // map starts at 364, so 364 - 8 = 356 is stored.
        int start = 64;
        for (int m = 0; m < 16; m++) {
            if (maps[m] == null) maps[m] = empty;
            d.writeInt(start - 4 * (m + 1));
            start += maps[m].length;
        }
        for (byte[] m : maps) d.write(m);
        write("MAPZ", bytes.toByteArray());
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        // The quest count is one byte.
        q.write(questCount);
        quests.writeTo(q);
        write("quests.dat", q.toByteArray());
    }

    // placeholders: the menu background (screen-sized), the face strip, the soft-key icons
    static void images() throws IOException {
        // A 176x220 image; the green rises one step every four rows, from 60 to 114.
        BufferedImage back = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = back.createGraphics();
        for (int y = 0; y < 220; y++) { g.setColor(new Color(20, 60 + y / 4, 30)); g.drawLine(0, y, 175, y); }
        png("BACK", back);
        // faces 41x41, three to a row, over the bottom strip: the 49x49 box, the 33x34 compass frame, the 21x21 compass face
        BufferedImage face = new BufferedImage(123, 131, BufferedImage.TYPE_INT_ARGB);
        g = face.createGraphics();
        int[] faceColors = {0x3C8C3C, 0xC08040, 0x8040A0, 0x4060C0, 0xC0C040, 0xA03030};
        for (int n = 0; n < 6; n++) { g.setColor(new Color(faceColors[n])); g.fillRect(41 * (n % 3), 41 * (n / 3), 41, 41); }
        g.setColor(new Color(0x6B4A1E)); g.fillRect(0, 82, 49, 49);
        g.setColor(new Color(0xC8A040)); g.fillOval(49, 82, 33, 34);
        // Clear cuts a transparent hole in the gold oval, leaving a ring; Src then makes later
        // fills replace pixels.
        g.setComposite(java.awt.AlphaComposite.Clear); g.fillOval(55, 88, 21, 22);
        g.setComposite(java.awt.AlphaComposite.Src); g.setColor(new Color(0xE8E0C0)); g.fillOval(82, 82, 21, 21);
        png("FACE", face);
        // soft-key icons 0..5, 16x13 each
        BufferedImage icon = new BufferedImage(96, 13, BufferedImage.TYPE_INT_ARGB);
        g = icon.createGraphics();
        int[] iconColors = {0xFFFFFF, 0x808080, 0xE04040, 0xE0E040, 0x4080E0, 0x40C040};
        // A 14x11 fill leaves a transparent 1-pixel margin in each cell.
        for (int n = 0; n < 6; n++) { g.setColor(new Color(iconColors[n])); g.fillRect(16 * n + 1, 1, 14, 11); }
        png("ICON", icon);
    }

    // the sounds GameCore.loadSound names: minimal valid MIDI files (one note), placeholders
    static void sounds() throws IOException {
        String[] names = {"LOGO", "MENU", "EXPL", "ALARM", "ATCK_SWRD", "ATCK_BOW", "ENEMY_KILL", "OPEN_DOOR", "PICK", "TRAP",
            "LEVEL_LOSE", "WARNING", "LEVEL_WIN", "LOCKED_DOOR", "QUEST_ACCEPT", "INCOMING_BOSS", "END_CHAPTER"};
        for (int n = 0; n < names.length; n++) {
            // Notes 48..64, one different pitch per sound.
            int note = 48 + n;
            // Header: length 6, format 0, one track, 96 ticks per quarter note. The 12-byte track
            // holds note-on at delta 0, note-off after 96 ticks, then the end-of-track event.
            write(names[n] + ".mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 64, 0, (byte) 0xFF, 0x2F, 0});
        }
    }
}
