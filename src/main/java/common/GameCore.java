package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.GameCanvas;

/**
 * Low-level helpers: screen metrics, bitmap fonts, language strings, record storage, sound and integer math.
 */
public final class GameCore implements Runnable
{
	public static final int UNSET = -1;

	public static int defaultValue = UNSET;
	//
	static public boolean paused = false;
	static public int progress = 0;
	static public String version = "1.1.9";
	static public boolean soundEnabled = true, recordError = false, vibrationEnabled = true;
	//
	static public int screenWidth;
	static public int screenHeight;
	static public int centerX;
	static public int centerY;
	static public int maxWidth;
	static public int maxHeight;
	static public int halfWidth;
	static public int halfHeight;
	static public int scaleFactor;
	//
	static public boolean visible;
	static public boolean dirty;
	/**
	 * The size must match the 0x0E loops in loadConfig and saveConfig. Index 0x0D is set to -1 on
	 * first boot.
	 */
	static public byte[] configBytes = new byte[14]; 
	static public int heartsForSale = 0; //heart containers the merchant still sells
	static public int gold = 0;
	//
	static public boolean gameFinished = false, gameSaved = false, challengeMode = false;
	static public int challenge = 0;
	static public  boolean pendingRepaint = false;
	static public int difficulty = 0;
	static public boolean cheatMode = false;
	static public int loadStep, loadStepCount;
	static public int defaultFont = 1, titleFont = 0;

	//player names and scores
	static private String[] defaultPlayerNames = {"Checho", "Javo", "Matux", "Nacho", "Rikus"};

	//global arrays
	public static String[][] highScores;

	//single-bit masks
	public static final int[] BITS = {1, 2, 4, 8, 16, 32, 64, 128};

	//resources
	static public int resourceCount = 0;
	static public int [] resourceSizes;
	static public String [] resourceNames;
	private static Image[] fontImages;
	//
	static public int languageCount = 0;
	private static int stringCount = 0; private static int offsetLimit = 0;
	private static int languageTableOffset = 0;
	private static int stringOffsets[];
	private static String[] strings;
	private static int languageIndex = 0; private static int cachedStringIndex = 0; private static String cachedString;
	//
	public static int pointerX;
	public static int pointerY;
	//
	private GameCanvas gameView;
	
	//initializers
	static
	{
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	
	static public void seedRandom(int seed) {
		for (int i = 0; i < 624; i++) {
			// Each word takes the upper 16 bits of two successive 69069*seed+1 steps.
			mt[i] = seed & 0xffff0000;
			seed = 69069 * seed + 1;
			mt[i] |= (seed & 0xffff0000) >> 16;
			seed = 69069 * seed + 1;
		}
		mti = 624;
	}
	static private int[] mt = new int[624];
	static private int mti = 625;
	private static final int[] mag01 = {0x0, 0x9908b0df};
	static public int nextRandom(int range) {
		int y;
		int kk;
		if (mti >= 624) {
			// mti starts at 625, so a first call without seedRandom seeds with a fixed value and
			// each run repeats the same sequence.
			if (mti == 625) {
				seedRandom(943573);
			}

			// The twist mixes each word with the one 327 places ahead, and the second loop wraps
			// that index past the end of the array.
			for (kk = 0; kk < 624 - 327; kk++) {
				y = (mt[kk] & 0x80000000) | (mt[kk + 1] & 0x7fffffff);
				mt[kk] = mt[kk + 327] ^ (y >> 1) ^ mag01[y & 0x1];
			}
			for (; kk < 624 - 1; kk++) {
				y = (mt[kk] & 0x80000000) | (mt[kk + 1] & 0x7fffffff);
				mt[kk] = mt[kk + (327 - 624)] ^ (y >> 1) ^ mag01[y & 0x1];
			}
			y = (mt[624 - 1] & 0x80000000) | (mt[0] & 0x7fffffff);
			mt[624 - 1] = mt[327 - 1] ^ (y >> 1) ^ mag01[y & 0x1];
			mti = 0;
		}
		y = mt[mti++];
		y ^= y >> 11;
		y ^= (y << 7) & 0x9d2c5680;
		y ^= (y << 15) & 0xefc60000;
		y ^= (y >> 18);
		// y is a signed int, so the result can be negative and its size can reach range itself.
		// For range 10 the divisor is 214748364. A range of 0 throws ArithmeticException.
		return y/(Integer.MAX_VALUE/range);
	}
	//
	static public final void initScreen(Canvas canvas) {
		screenHeight = maxHeight = canvas.getHeight();
		screenWidth = maxWidth = canvas.getWidth();
		centerX = halfWidth = screenWidth >> 1; //divide by 2
		centerY = halfHeight = screenHeight >> 1;

		//load resources and initialize
		try {
			// Paths starting with '/' resolve from the root of the jar. The format is a count
			// byte, then per entry a 4-byte name and a signed 16-bit size. Errors leave the arrays
			// null or partly filled.
			InputStream chunk = new StringBuffer().getClass().getResourceAsStream("/IMGZ");
			DataInputStream reader = new DataInputStream(chunk);
			//get resource count
			resourceCount = reader.readUnsignedByte();
			resourceSizes = new int[resourceCount];
			resourceNames = new String[resourceCount];
			byte[] byteBuffer = new byte[4];
			//place resource sizes
			for (int i = 0; i < resourceCount; i++) {
				reader.readFully(byteBuffer);
				resourceNames[i] = new String(byteBuffer);
				resourceSizes[i] = reader.readShort();
			}
			reader.close();
		} catch (Throwable t) {} //silently ignore errors

		//load fonts
		loadFonts();
		//
		if (screenWidth <= 128) scaleFactor = 2;
		//
		highScores = new String[5][2];
		// highScores must be allocated before this, because loadScores fills it in place. A
		// missing or short record returns false, and all five defaults are written as a new
		// record.
		if (!loadScores()) { //scores table could not be loaded (not stored), init them
			updateScores(null, null, true);
		}

		//load configuration and language strings
		loadConfig();
		// This runs after loadConfig because loadConfig sets languageIndex.
		loadLanguage(languageIndex);
	}

	//load a language file or reload the current one
	static public final void loadLanguage(int language) {
		try {
			InputStream chunk = new StringBuffer().getClass().getResourceAsStream("/LANG");
			DataInputStream reader = new DataInputStream(chunk);
			//language count
			languageCount = reader.readUnsignedByte();
			//language
			if (language >= languageCount || language < 0) language = 0;
			languageIndex = language;
			//offsets
			int currentOffset = 0;
			for (int i = 0; i < languageCount; i++) { 
				currentOffset = reader.readUnsignedShort();
				if (i == language) languageTableOffset = currentOffset;
			}
			//
			stringCount = reader.readUnsignedByte();
			//offsets size
			int offsetSize = reader.readUnsignedByte();
			// The stored value is one more than the number of offloaded strings read below. The
			// array keeps the stored size, but only offsetLimit entries get filled.
			offsetLimit = reader.readUnsignedByte(); offsetLimit--; //-1
			//load string offsets and strings of the selected language
			stringOffsets = new int[offsetLimit+1]; 
			// Clearing the cache index keeps getString from returning an offloaded string of the
			// previous language.
			strings = new String[stringCount]; cachedStringIndex = UNSET;
			//skip to the selected language, relative to the header already read
			int subtractor = 4 + ((languageCount) * 2);
			subtractor = languageTableOffset - subtractor;
			reader.skipBytes(subtractor);
			//
			for (int i = 0; i < stringCount; i++, subtractor = 0) {
				// In-memory strings carry a one- or two-byte length prefix, as offsetSize says.
				if (offsetSize == 1) subtractor = reader.readUnsignedByte();
				else subtractor = reader.readUnsignedShort();
				byte[] utfText = new byte[subtractor];
				reader.readFully(utfText);
				strings[i] = new String(utfText, "ISO-8859-1");
			}
			for (int i = 0; i < offsetLimit; i++) {
				stringOffsets[i] = reader.readUnsignedShort();
			}
			reader.close();
			
		//
		} catch (Exception e) {}
	}
	//
	static public final String getString(int stringID) {
		if (stringID >= stringCount) { //has cached or not
			//return offloaded string
			if (cachedStringIndex == stringID) return cachedString;
			DataInputStream reader = null;
			try {
				//offloaded string
				InputStream chunk = new StringBuffer().getClass().getResourceAsStream("/LANG");
				reader = new DataInputStream(chunk);
				//
				reader.skipBytes(stringOffsets[stringID-stringCount]);
				byte[] utfText = new byte[reader.readUnsignedShort()];
				reader.readFully(utfText);
				cachedStringIndex = stringID; return (cachedString = new String(utfText, "ISO-8859-1"));
			} catch (Exception e) { return null; }
			finally { try { reader.close(); } catch (Exception e) {} }
		} //return normal string
		return strings[stringID];
	}
	
	//draw a filled screen of the passed RGB color
	static public final void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}
	//draw a double border
	static public final void drawBorder(Graphics graphics) {
		final int COL1 = 0xE2B20C, COL2 = 0x5E4A03;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(COL1); 
		graphics.drawLine(1, 1, screenWidth-1, 1); graphics.drawLine(screenWidth-1, 1, screenWidth-1, screenHeight-1); 
		graphics.drawLine(screenWidth-1, screenHeight-1, 1, screenHeight-1); graphics.drawLine(1, screenHeight-1, 1, 1);
		graphics.setColor(COL2); 
		graphics.drawLine(2, 2, screenWidth-2, 2); graphics.drawLine(screenWidth-2, 2, screenWidth-2, screenHeight-2); 
		graphics.drawLine(screenWidth-2, screenHeight-2, 2, screenHeight-2); graphics.drawLine(2, screenHeight-2, 2, 2);
	}
	
	
	//load base font
	private static int[] fontCharCounts;
	private static short[][] glyphX, glyphY;
	private static byte[][] glyphAdvance, glyphHeight;
	private static int currentFont;
	private static int fontCount = 2;
	public static int charWidth = 9, lineHeight = 15, fontMode = 0, fontSpacing = 1, lineSpacing = 1;
	static private final void loadFonts() {
		fontCharCounts = new int[fontCount];
		glyphX = new short[fontCount][]; glyphY = new short[fontCount][];
		glyphAdvance = new byte[fontCount][]; glyphHeight = new byte[fontCount][];
		fontImages = new Image[fontCount];
		//character data
		int metricsIndex;
		for (int fontIndex = 0; fontIndex < fontCount; fontIndex++) {
			fontImages[fontIndex] = loadImage("FON" + fontIndex);
			// After a leading count byte, each entry is five unsigned bytes: character code, sheet
			// x, sheet y, advance, height.
			InputStream chunk = new StringBuffer().getClass().getResourceAsStream("/FON" + fontIndex + ".fnt"); //5 bytes each character entry
			DataInputStream reader = new DataInputStream(chunk);
			try {
				fontCharCounts[fontIndex] = reader.readUnsignedByte();
				//init glyph arrays
				glyphX[fontIndex] = new short[255]; glyphY[fontIndex] = new short[255];
				glyphAdvance[fontIndex] = new byte[255]; glyphHeight[fontIndex] = new byte[255];
				//process complete file
				for (int i = 0; i < fontCharCounts[fontIndex]; i++) {
					metricsIndex = reader.readUnsignedByte();
					glyphX[fontIndex][metricsIndex] = (short)reader.readUnsignedByte();
					glyphY[fontIndex][metricsIndex] = (short)reader.readUnsignedByte();
					glyphAdvance[fontIndex][metricsIndex] = (byte)reader.readUnsignedByte();
					glyphHeight[fontIndex][metricsIndex] = (byte)reader.readUnsignedByte();
				}
				// Line metrics come from the glyph for 'A' (65).
				charWidth = glyphAdvance[fontIndex][65]; lineHeight = glyphHeight[fontIndex][65];
				reader.close();
			} catch (Exception e) {}
		}
		//
		selectFont(0);
	}
	//select font to be used from this point onward
	static public void selectFont(int index) {
		// The index is clamped only from above; a negative index throws.
		if (index >= fontCount) index = fontCount - 1;
		currentFont = index;
		charWidth = glyphAdvance[currentFont][65];
		lineHeight = glyphHeight[currentFont][65];
	}


	//get text length
	static public final int measureText(String text) {
		byte[] textWidths = glyphAdvance[currentFont];
		int textLength = 0;
		for (int i = text.length(); i-- > 0;) {
			// This has the same 0..254 character limit as drawText and uses the current font only.
			textLength += textWidths[text.charAt(i)];
		}
		return textLength;
	}

	/**
	 * Draws a string.
	 * @param graphics graphics Graphics
	 * @param text text String
	 * @param x x int
	 * @param y y int
	 * @param anchor anchor int
	 * @see #measureText()
	 * @see #drawWrappedText()
	 * @see #drawScrollingText()
	 */
	static public final int drawText(Graphics graphics, String text, int x, int y, int anchor) {
		char charId;
		//String error check
		if (text.length() == 0) return -1;
		//prepare variable data
		Image fontImage = fontImages[currentFont];
		short[] textX = glyphX[currentFont], textY = glyphY[currentFont];
		byte[]  textWidths = glyphAdvance[currentFont], textHeights = glyphHeight[currentFont];
		//prepare rest of variables
		int currentOffset = 0; boolean advance = true, drawComplete = true;
		int textLength = text.length();
		//set anchors: 4 keeps the current clip, 1 centers, 2 aligns right, 8 moves up one line
		if (anchor > 0) {
			if ((anchor & 4) != 0) drawComplete = false;
			if ((anchor &  Graphics.HCENTER) != 0) x -= (measureText(text) >> 1);
			else { if ((anchor & 2) != 0) { advance = false; currentOffset = textLength - 1; x -= textWidths[text.charAt(textLength - 1)]; } }
			if ((anchor & 8) != 0) y -= lineHeight;
		}
		//
		int clipX, clipY, clipW, clipH;
		//
		for (;;) {
			// charAt is used as an index into 255-entry tables, so characters from 255 up throw.
			// Characters missing from the font file have zero size and draw nothing.
			charId = text.charAt(currentOffset);
			//draw character partial or complete
			if (drawComplete) { graphics.setClip(x, y, textWidths[charId], textHeights[charId]); graphics.drawImage(fontImage, x-textX[charId], y - textY[charId], 0); }
			else {
				//when drawing partial text
				clipX = graphics.getClipX(); clipY = graphics.getClipY(); clipW = graphics.getClipWidth(); clipH = graphics.getClipHeight();
				// With bit 4 set, the glyph box is intersected with the caller's clip, and that
				// clip is put back afterwards.
				graphics.clipRect(x, y, textWidths[charId], textHeights[charId]); graphics.drawImage(fontImage, x-textX[charId], y - textY[charId], 0);
				graphics.setClip(clipX, clipY, clipW, clipH);
			}
			//advance to next letter
			if (advance) {
				x += textWidths[charId];
				if (++currentOffset < textLength) continue; else break;
			} else {
				if (--currentOffset >= 0) { x -= textWidths[text.charAt(currentOffset)]; continue; } else break;
			}
		}
		return x;
	}


	//
	static private String lastText; 
	static private String wrappedLines[] = new String[64];
	static private int lineCount = 0; static private StringBuffer lineBuffer = new StringBuffer(); static private StringBuffer wordBuffer = new StringBuffer();
	//create internal wrappedLines to be used by successive calls to drawWrappedText
	static private void wrapText(String text, int width) { 
		lineBuffer.delete(0, lineBuffer.length()); wordBuffer.delete(0, wordBuffer.length()); lastText = text;
		// Widths are estimated with the fixed charWidth, not per-glyph advances. The estimate
		// starts one character in and stops charWidth+1 short of width.
		lineCount = 0; char character; int currentX = charWidth, lastOffset = text.length() - 1, maxWidth = width - (charWidth + 1);
		//loop by character
		for (int i = 0; i <= lastOffset; i++) {
			character = text.charAt(i);
			//put and advance
			if (character != '\n') { wordBuffer.append(character); currentX += charWidth; }
			//put word into line if this is a break character or last character
			if ( character == ' ' ||  character == '\n' ||  character == ',' ||  character == ':' ||  i ==  lastOffset) { lineBuffer.append(wordBuffer); wordBuffer.delete(0, wordBuffer.length()); }
			//analyze line, put to wrappedLines if criteria matches
			if ( character == '\n' ||  currentX >= maxWidth ||  i ==  lastOffset) {
				//
				currentX = charWidth + (wordBuffer.length() * charWidth);
				// This removes one leading space left over from the previous break.
				if (lineBuffer.length() > 0) { if (lineBuffer.charAt(0) == ' ') lineBuffer.deleteCharAt(0); }
				//
				if (lineCount == wrappedLines.length) { String[] grown = new String[lineCount << 1]; System.arraycopy(wrappedLines, 0, grown, 0, lineCount); wrappedLines = grown; }
				wrappedLines[lineCount] = lineBuffer.toString(); lineCount++; 
				lineBuffer.delete(0, lineBuffer.length());
			}
		} 
	}
	/**
	 * 
	 * @param graphics graphics Graphics
	 * @param text text String
	 * @param x x int
	 * @param y y int
	 * @param width width int
	 * @param anchor anchor int
	 * @see #drawScrollingText()
	 */
	static public final void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int anchor) {
		//no regeneration needed
		if (lastText != text) wrapText(text, width);
		//do the rendering
		drawScrollingText(graphics, text, x, y-lineHeight, width, (lineCount * lineHeight) + lineHeight, lineCount * lineHeight, anchor|0x40);
	}
	/**
	 * Draws a scrolling text
	 * @param graphics graphics Graphics
	 * @param text text String
	 * @param x x int
	 * @param y y int
	 * @param width width int
	 * @param height height int
	 * @param scrollingOffset scrollingOffset
	 * @param anchor anchor int
	 * @return boolean returns true when scrolling is finished
	 */
	static public final boolean drawScrollingText(Graphics graphics, String text, int x, int y, int width, int height, int scrollingOffset, int anchor) {

		//pre rendering
		//no regeneration needed
		if (lastText != text) wrapText(text, width);
		// The wrap is cached by string reference: an equal but different String rewraps, while a
		// new width with the same reference does not. Offsets of 2048 or more return without
		// drawing.
		if (scrollingOffset >= 0x800) return true; //2048 early scroll finish
		//calculate offsets
		if ((anchor & 4) == 0) graphics.setClip(0, y, screenWidth, height); else graphics.setClip(0, 0, screenWidth, screenHeight);
		if ((anchor & 4) == 0) {
			if ((anchor &  Graphics.HCENTER) != 0) x += width >> 1;
			// Setting bit 4 makes drawText intersect each glyph with the band clip set above.
			anchor |= 4;
		}
		int offsetX = x;
		int prepareCycle = (y)+(height);
		int postCycle = (y+lineHeight)+(height);
		int anchorHeight = prepareCycle - scrollingOffset;
		int scrollEnd = scrollingOffset - height;
		int testEnd = y-lineHeight; int lineOfs = 0;
		// The snapping below steps by lineHeight/2; with lineHeight 15 the step is 7, so 100
		// becomes 98.
		int textHeight = lineCount * lineHeight;
		//
		lineOfs = anchorHeight;
		//align to half a line unless 0x40 is set
		if ((anchor & 0x40) == 0) lineOfs = ((lineOfs / (lineHeight>>1)) * (lineHeight>>1)); 

		//do render pass
		for (int lineId = 0; lineOfs < postCycle; lineOfs += lineHeight, lineId++) {
			//within bounds
			if (lineOfs >= testEnd) { 
				// Bit 0x20 also overwrites the loop position, so the later lines and the loop end
				// follow the centered layout.
				if (lineId < lineCount) {
					//0x20 centers the block vertically on screen
					if ((anchor & 0x20) != 0) lineOfs = (screenHeight>>1) - (textHeight >> 1) + (lineHeight * lineId);
					drawText(graphics, wrappedLines[lineId], offsetX, lineOfs, anchor);
				}
			} 
		}

		//finished once the text scrolled past its own height
		if (scrollEnd > textHeight) return true;
		//
		return false;
	}

	/**
	 * Returns null when the image cannot be created.
	 */
	static public final Image loadImage(String fileName) {
		Image image = null;
		try { image = Image.createImage("/" + fileName); } catch (Exception e) {}
		return image;
	}
	static public final void loadConfig() {
		RecordStore recordStore = null; RecordEnumeration recordEnumeration = null;
		try {
			//try to read from RMS
			recordStore = RecordStore.openRecordStore("config_rbnh", true);
			recordEnumeration = recordStore.enumerateRecords(null, null, false);
			// On an empty store nextRecord throws InvalidRecordIDException, a
			// RecordStoreException, which leads to the first-boot branch below. openRecordStore
			// with create set makes a missing store instead of failing.
			byte[] byteBuffer = recordEnumeration.nextRecord(); //only one record
			//fill in persistant data
			ByteArrayInputStream byteStream = new ByteArrayInputStream(byteBuffer);
			DataInputStream dataStream = new DataInputStream(byteStream);
			try {
				//game progress
				for (int i = 0; i < 0x0E; i++) configBytes[i] = dataStream.readByte();
				//gold
				gold = dataStream.readInt();
				//flags
				gameSaved = dataStream.readBoolean();
				gameFinished = dataStream.readBoolean();
				soundEnabled = (dataStream.readByte() > 0) ? true : false;
				//vibration enable
				vibrationEnabled = (dataStream.readByte() > 0) ? true : false;
				//difficulty
				difficulty = dataStream.readByte(); 
				// Only the low two bits are kept, so difficulty is always 0..3.
				difficulty &= 3; 
				//selected language
				languageIndex = dataStream.readByte();
				//heart containers for sale
				heartsForSale = dataStream.readByte();
				//chapter progress
				progress = dataStream.readByte();
			} catch (IOException ioe) { difficulty = 1; soundEnabled = false; languageIndex = 0; } 
		} catch (RecordStoreException ex) { 
			difficulty = 1; soundEnabled = false;
			// This -1 is what gets written. loadLanguage turns any out-of-range index into
			// language 0.
			languageIndex = defaultValue; 
			//reset allow replay
			configBytes[0x0D] = (byte)UNSET;
			//first boot
			saveConfig(true);
			//creation error
			recordError = true;
		}
		//close record stores
		try {
			if (recordEnumeration != null) recordEnumeration.destroy();
			if (recordStore != null) recordStore.closeRecordStore();
		} catch (RecordStoreException ex) {}
	}
	static public final void saveConfig(boolean add) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("config_rbnh", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			try {
				//game progress
				for (int i = 0; i < 0x0E; i++) dataStream.writeByte(configBytes[i]);
				//gold
				dataStream.writeInt(gold);
				//flags
				dataStream.writeBoolean(gameSaved);
				dataStream.writeBoolean(gameFinished);
				//sound enable
				byte b = 0; if (soundEnabled) b = 1;
				dataStream.writeByte(b);
				//vibration enable
				b = 0; if (vibrationEnabled) b = 1;
				dataStream.writeByte(b);
				//difficulty
				dataStream.writeByte(difficulty);
				//selected language
				dataStream.writeByte(languageIndex);
				//heart containers for sale
				dataStream.writeByte(heartsForSale);
				//chapter progress
				dataStream.writeByte(progress);
				//
				byte[] byteBuffer = byteStream.toByteArray();
				//add or replace record
				if (add) recordStore.addRecord(byteBuffer, 0, byteBuffer.length); else recordStore.setRecord(1, byteBuffer, 0, byteBuffer.length);
			} catch (IOException ioe) {}
			finally { recordStore.closeRecordStore(); }
		} catch (Exception ex) {}
	}
	//the scores file structure
	private static boolean loadScores() {
		boolean result = false;
		RecordStore recordStore = null; RecordEnumeration recordEnumeration = null;
		try {
			//try to read from RMS
			recordStore = RecordStore.openRecordStore("score_rbnh", true);
			recordEnumeration = recordStore.enumerateRecords(null, null, false);
			byte[] byteBuffer = recordEnumeration.nextRecord(); //only one record
			//fill in persistant data
			ByteArrayInputStream byteStream = new ByteArrayInputStream(byteBuffer);
			DataInputStream dataStream = new DataInputStream(byteStream);
			try {
				int size;
				//player names or integers
				for (int i = 0; i < 5; i++) {
					//read player name
					size = dataStream.readByte(); byteBuffer = new byte[size];
					dataStream.readFully(byteBuffer);
					highScores[i][0] = new String(byteBuffer);
					//score
					for (int j = 1; j < 2; j++) {
						highScores[i][j] = Integer.toString(dataStream.readInt());
					}
				}
				result = true;
			} catch (Exception ex) { }
		} catch (RecordStoreException ex) {
		}
		//close record stores
		try {
			if (recordEnumeration != null) recordEnumeration.destroy();
			if (recordStore != null) recordStore.closeRecordStore();
		} catch (Exception ex) {}
		return result;
	}
	//update scores
	static public final boolean updateScores(String name, int[] scores, boolean addRecord) {
		byte[] byteBuffer = null; ByteArrayOutputStream byteStream;
		DataOutputStream dataStream;
		byte length; boolean result = false;
		try {
			//open buffers and copy data
			byteBuffer = null; byteStream = new ByteArrayOutputStream(); dataStream = new DataOutputStream(byteStream);
			//
			if (!addRecord) {
				//find score position
				for (int i = 0; i < 5; i++) {
					// The new score goes in at the first entry with a strictly lower score, so
					// ties rank below existing entries and the fifth one drops off. scores may
					// hold at most one value, since each row has a single score column. name must
					// not be null when the score places.
					if (scores[0] > Integer.parseInt(highScores[i][1])) {
						//shift records
						for (int shiftId = 4; shiftId > i; shiftId--) for (int j = 0; j < 2; j++) {
							highScores[shiftId][j] = highScores[shiftId-1][j];
						}
						//set new score data
						highScores[i][0] = name;
						for (int j = 0; j < scores.length; j++) {
							highScores[i][j+1] = Integer.toString(scores[j]);
						}
						result = true; //allow and save
						break;
					} 
				}
			} else {
				//add records
				for (int i = 0; i < 5; i++) {
					highScores[i][0] = new String(defaultPlayerNames[i]);
					for (int j = 1; j < 2; j++) {
						// The defaults run from 6000 for the first entry down to 2000 for the
						// fifth.
						highScores[i][j] = Integer.toString(1000 + ((5-i)*1000));
					}
				}
			}
			//copy records to byte array
			for (int i = 0; i < 5; i++) {
				//player name
				length = (byte)highScores[i][0].length(); dataStream.write(length);
				dataStream.write(highScores[i][0].getBytes());
				//save integers
				for (int j = 1; j < 2; j++) {
					dataStream.writeInt(Integer.parseInt(highScores[i][j]));
				}
			}
			//set record
			byteBuffer = byteStream.toByteArray();
			RecordStore recordStore = RecordStore.openRecordStore("score_rbnh", true);
			// The table is written back even when the score did not place. The return value is
			// true only when it did.
			try { if (addRecord) recordStore.addRecord(byteBuffer, 0, byteBuffer.length); else recordStore.setRecord(1, byteBuffer, 0, byteBuffer.length); }
			finally { if (recordStore != null) recordStore.closeRecordStore(); }
		} catch (Exception ex) {}
		return result;
	}

	//sound variables
	static private MidiPlayer[] soundPlayers = new MidiPlayer[17];
	static private int currentSound;
	static private int pendingSound = UNSET;
	static private boolean pendingLoop;
	//management only
	static public void playSound(int index, boolean loopForever) {
		if(!soundEnabled)
			return;
		
		stopSound();
		
		//load the sound unless it is already loaded
		if (currentSound != index) {
			switch (index) {
			case 0:
			case 1:
			case 10:
			case 12:
			case 14:
			case 15:
			case 16:
				loadSound(index, 0, 0);
				break;
			//these share the PICK sound
			case 3:
			case 7:
			case 8:
				// These load the PICK file and set currentSound to 8, so asking for 3 or 7 again
				// reloads the file each time.
				loadSound(8, 0, 0);
				break;
			default:
				return;
			}
		}
		// Playback waits for flushPendingSound. Indices without a case above return before this
		// point and queue nothing.
		pendingSound = index;
		pendingLoop = loopForever;
	}
	
	static public boolean isSoundPlaying(int index) {
		// index is ignored; the answer is about the shared player.
		if (soundPlayers[4] != null) return soundPlayers[4].isPlaying();
		//no-article sound
		return false;
	}
	
	static public void stopSoundSlot(int index) {
		// Any index in 0..16 stops the shared player.
		if (!(index < 0 || index >= 17) && soundPlayers[4] != null) soundPlayers[4].stop();
	}
	static public void stopSound() {
		if (soundPlayers[4] != null) soundPlayers[4].stop();
	}
	
	static public void flushPendingSound() {
		if (pendingSound < 0)
			return;
		
		int index = pendingSound;
		boolean loopForever = pendingLoop;
		
		// The request is cleared on every path, so each playSound gets at most one flush.
		if (index < 0 || index >= 17 || !soundEnabled) { pendingSound = UNSET; return; }
		else if (soundPlayers[4] != null) soundPlayers[4].play(loopForever);
		else { pendingSound = UNSET; return; }
		pendingSound = UNSET;
	}
	//management only
	static public int loadSound(int index, int fileSize, int fileCRC) {
		String midiFilePath = null;

		//get sound FX path
		switch (index) {
		case 0: midiFilePath = "LOGO"; break;
		case 1: midiFilePath = "MENU"; break;
		case 2: midiFilePath = "EXPL"; break;
		case 3: midiFilePath = "ALARM"; break;
		case 4: midiFilePath = "ATCK_SWRD"; break;
		case 5: midiFilePath = "ATCK_BOW"; break;
		case 6: midiFilePath = "ENEMY_KILL"; break;
		case 7: midiFilePath = "OPEN_DOOR"; break;
		case 8: midiFilePath = "PICK"; break;
		case 9: midiFilePath = "TRAP"; break;
		case 10: midiFilePath = "LEVEL_LOSE"; break;
		case 11: midiFilePath = "WARNING"; break;
		case 12: midiFilePath = "LEVEL_WIN"; break;
		case 13: midiFilePath = "LOCKED_DOOR"; break;
		case 14: midiFilePath = "QUEST_ACCEPT"; break;
		case 15: midiFilePath = "INCOMING_BOSS"; break;
		case 16: midiFilePath = "END_CHAPTER"; break;
		default: return 1;
		}
		//create the player or release the previous sound
		if (soundPlayers[4] == null) soundPlayers[4] = new MidiPlayer();
		else soundPlayers[4].close();
		soundPlayers[4].load(midiFilePath);
		currentSound = index;
		return 0;
	}

	static public int releaseSound() {
		//stop any playing sound before freeing
		if (soundPlayers[4] != null) {
			stopSoundSlot(4);
			soundPlayers[4].close(); soundPlayers[4] = null;
		}
		// Resetting currentSound makes the next playSound reload its file.
		currentSound = UNSET;
		return 0;
	}
	static public int shutdownSound() {
		releaseSound();
		return 0;
	}


	/**
	 * static MATH functions follows
	 * 
	 */
	//calculate integer square 
	public static final int isqrt(int s) {
		// This is Newton's iteration from (s+2)/3, capped at ten steps. For 100 it goes 34, 18,
		// 11, 10, 10. Large inputs do not converge: near 2^30 the result is still above 300000. s
		// must not be negative, because some negative values divide by zero.
		int k0 = 0, k1 = (s + 2) / 3;
		int nit = 10;
		while (nit-- > 0 && k0 != k1) { k0 = k1; k1 = (k1 + s / k1) >> 1; } return k1;
	}
	/**
	 * Call only once every cycle, if not please use other means
	 */
	private static final int [] m_result = new int[2]; //result array
	public static final int[] normalizedVector(int x, int y, int nrm) {
		int l = isqrt(x*x + y*y);
		if (l != 0) {
			// The result is scaled by 1024, giving a length of about nrm*1024. For (3,4) with nrm
			// 2, invl is 409 and the result is (1227, 1636). The shared m_result is returned, so
			// the next call overwrites it. x*x+y*y must fit in an int.
			int invl = (nrm << 10)/l;
			m_result[0] = x * invl; m_result[1] = y * invl;
		} else {
			m_result[0] = 0; m_result[1] = 0;
		}
		return m_result;
	}
	/**
	 * Calculates the angle between point 0,0 & x & y
	 * @param x int
	 * @param y int
	 * @return int
	 */
	public static int atan2Degrees(int x, int y) {
		int c = 0, angle = 0; boolean xLarger = false;
		//speedup
		if (x == 0) {
			//up
			if (y == 0) return 0; else if (y > 0) return 90; else return 270;
		}
		// c is the smaller-over-larger ratio in thousandths. When |y| > |x| it is inverted and 45
		// is added. (10,5) gives c 500 and angle 21; (5,10) gives 45 + 24 = 69.
		if ((c = (Math.abs(y) * 1000) / Math.abs(x)) > 1000) { angle += 45; c = (Math.abs(x) * 1000) / Math.abs(y); xLarger = true; }
		//return
		if (c > 900) { angle += (xLarger) ? 2 : 40;  }
		else if (c > 850) { angle += (xLarger) ? 5 : 40;  }
		else if (c > 700) { angle += (xLarger) ? 10 : 35;  }
		else if (c > 600) { angle += (xLarger) ? 14 : 31;  }
		else if (c > 500) { angle += (xLarger) ? 18 : 27;  }
		else if (c > 400) { angle += (xLarger) ? 24 : 21;  }
		else if (c > 300) { angle += (xLarger) ? 28 : 17;  }
		else if (c > 200) { angle += (xLarger) ? 34 : 11;  }
		else { angle += (xLarger) ? 39 : 6;  }
		// Positive y counts as 90, so angles run counterclockwise in 0..359. (-1,-1) gives 40 +
		// 180 = 220.
		if (y < 0) { if (x > 0) angle = 360 - angle; else angle += 180; }
		else { if (x < 0) { if (y == 0) angle += 180; else angle = 180 - angle; } }
		return angle;
	}
	
	public GameCore(GameCanvas gameView){
		this.gameView = gameView;
	}
	
	public final void run() 
	{
						
		// This turns sound on whatever the stored setting says. Loading 0 and then 1 into the
		// single slot leaves only MENU loaded, with currentSound 1.
		soundEnabled = true;
		loadSound(0, 0, 0);
		loadSound(1, 0, 0);
		
		gameView.showScreen(64);
		gameView = null;
	}

	
}
