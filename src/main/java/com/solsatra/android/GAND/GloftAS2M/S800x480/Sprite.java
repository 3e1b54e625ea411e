package com.solsatra.android.GAND.GloftAS2M.S800x480;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public final class Sprite {
	private static char[] _sBuff;
	private static boolean useTextBuffer;
	private static boolean paletteLocked;
	private static int[] tempIntBuffer;
	private static byte[] tempByteBuffer;
	private static int boundsLeft;
	private static int boundsTop;
	private static int boundsRight;
	private static int boundsBottom;
	private static int savedPalette;
	private static int textWidth;
	private static int textHeight;
	private static short[] lineBuffer;
	private static boolean clipCulling = true;
	private static int computeBoundsMode = 0;
	private static float[] tempFloats = new float[8];
	private static final int[] aTransformToMidp = { 0, 2, 1, 3, 5, 7, 4, 6 };
	private static final int[] aMirrorX = { 1, 0, 3, 2, 6, 7, 4, 5 };
	private static final int[] aMirrorY = { 2, 3, 0, 1, 5, 4, 7, 6 };
	private static final int[] aRotate = { 4, 5, 6, 7, 3, 2, 1, 0 };
	static int[] temp = new int[4];
	private static boolean textOptionOn = true;
	private static boolean textOptionOff = false;
	private static char separatorChar = '|';
	private static boolean bTextDraw = false;
	private static int lastDrawStart = -1;
	private static int lastDrawEnd = -1;
	private static int drawStart = -1;
	private static int drawEnd = -1;
	private static int drawLimit = -1;

	private int nModuleCount;
	private byte[] _pMXByte;
	private byte[] _pMYByte;
	private short[] _pMX;
	private short[] _pMY;
	private short[] _pModuleWidth;
	private short[] _pModuleHeight;
	private short[] _pModuleExtra;
	private short[] _pModuleExtraIndex;
	private byte[] _pFrameModCountByte;
	private short[] _pFrameModCountShort;
	private short[] _pFrameFmStart;
	private byte[] _pFrameRectByte;
	private short[] _pFrameRectShort;
	private byte[] _pFrameExtraByte;
	private short[] _pFrameExtraShort;
	private byte[] _pRectByte;
	private short[] _pRectShort;
	private short[] _pRectStart;
	private byte[] _pFModuleIdxByte;
	private short[] _pFModuleIdxShort;
	private byte[] _pFModuleFlags;
	private short[] _pFModuleOX;
	private short[] _pFModuleOY;
	private byte[] _pFModulePal;
	private byte[] _pAnimLength;
	private String sourcePath;
	private int sourceIndex;
	private short nFormat;
	private short[] _pPaletteId;
	private int[] paletteMask;
	private int[] paletteShift;
	private GLTexture[][] aPageTextures;
	private boolean[] moduleOverride;
	private byte[] _pModuleType;
	private byte[] _pModuleImage;
	private int[] _pModuleColor;
	private byte[][] pngPaletteArray;
	private short[] _pAnimStart;
	private byte[] _pAFrameIdxByte;
	private short[] _pAFrameIdxShort;
	private byte[] _pAFrameTime;
	private short[] _pAFXShort;
	private short[] _pAFYShort;
	private byte[] _pAFXByte;
	private byte[] _pAFYByte;
	private byte[] _pAFlags;
	private short[][] remapsTable;
	private short[][] remapsOffsetsShort;
	private byte[][] remapsOffsetsBytes;
	private int currentRemap;
	private byte[] imageData;
	private byte[][] imageDataArray;
	private int bsFlags;
	private int nExtraFlags;
	private short[] _pImageSize;
	private int[][][] palettes;
	private byte[] pngPalette;
	private int nPalettes;
	private int[] _apnPal;
	private int[] _anPalSize;
	private int[] currentPalettes;
	private boolean hasAlphaPixels;
	private int runtimeFlags;
	private int lineAscent;
	private int lineSpacing;
	private int spaceWidth;
	private int baseOffsetY;
	private int[] charMap;
	private int[] charMapIndex;
	private short charMapSize;
	private int drawDepth = 0;
	private int drawCalls = 0;
	private byte nImages = 1;
	private int memoryUsed = 0;
	private int nPalA = -1;
	private int nPalB = -1;
	private int nPalResult = -1;
	private int _nLastBlend = -1;
	private boolean isClone = false;
	private boolean paletteDirty = false;
	private int textLines = 0;
	private boolean underline = false;
	private boolean bold = false;
	private int textScale = -1;
	private boolean autoFree = true;
	private int nState = 0;

	private void allocPaletteIndexes(int count) {
		if (currentPalettes == null) {
			if (count == 0) {
				currentPalettes = new int[1];
			} else {
				currentPalettes = new int[count];
			}
		}
	}

	private boolean hasFlag(int flag) {
		return (nExtraFlags & flag) != 0;
	}

	private int getModuleType(int index) {
		return _pModuleType != null ? _pModuleType[index] & 0xFF : 0;
	}

	private int getModuleX(int index) {
		return (bsFlags & 0x20) != 0 ? _pMX[index] & 0xFFFF : (bsFlags & 2) != 0 ? _pMXByte[index] & 0xFF : 0;
	}

	private int getModuleY(int index) {
		return (bsFlags & 0x20) != 0 ? _pMY[index] & 0xFFFF : (bsFlags & 2) != 0 ? _pMYByte[index] & 0xFF : 0;
	}

	private int getAFrameX(int index) {
		return (bsFlags & 0x40000) != 0 ? _pAFXShort[index] : _pAFXByte[index];
	}

	private int getAFrameY(int index) {
		return (bsFlags & 0x40000) != 0 ? _pAFYShort[index] : _pAFYByte[index];
	}

	private int getModuleIndex(int index) {
		int moduleFlag = getFModuleFlags(index);
		int moduleIndex;
		if ((bsFlags & 0x100000) != 0) {
			moduleIndex = _pFModuleIdxShort[index] & 0xFFFF;
		} else {
			moduleIndex = _pFModuleIdxByte[index] & 0xFF;
		}
		return (bsFlags & 0x100000) == 0 ? moduleIndex | (moduleFlag & 0xC0) << 2 : moduleIndex;
	}

	private int getFModuleFlags(int index) {
		return _pFModuleFlags[index] & 0xFF;
	}

	private int getModuleImage(int index) {
		return _pModuleImage == null ? 0 : _pModuleImage[index];
	}

	private boolean isModuleOverride(int index) {
		return moduleOverride == null ? false : moduleOverride[index];
	}

	private static boolean isTransparentPixel(int pixel) {
		return pixel >>> 24 == 0 || (0xFFFFFF & pixel) == 16711935;
	}

	private int getCharIndex(int charCode) {
		int i = 2;
		int ret = 1;
		if (charMap == null) {
			GLLib.log("ERROR: _pMapCharInt and _pMapCharShort are null!!! Did you set the Char Map?");
			ret = 0;
		} else {
			int bucket = charCode % charMapSize;
			int n = charMapIndex[bucket];
			if (charMap != null) {
				if (charMap[n] == charCode) {
					ret = charMap[n + 1];
				} else {
					int len = charMapIndex[bucket + 1] - charMapIndex[bucket];
					for (; i < len && charMap[n + i] != charCode; i += 2) {
					}
					if (i < len) {
						ret = charMap[i + n + 1];
					}
				}
			} else if (((short[]) null)[n] == charCode) {
				ret = ((short[]) null)[n + 1];
			} else {
				int len = charMapIndex[bucket + 1] - charMapIndex[bucket];
				for (; i < len && ((short[]) null)[n + i] != charCode; i += 2) {
				}
				if (i < len) {
					ret = ((short[]) null)[n + i + 1];
				}
			}
		}
		return ret;
	}

	private static char charAt(String source, char[] dest, int i) {
		return source != null ? source.charAt(i) : dest[i];
	}

	// --------------------------------------------------------------------------------------------------------
	// Lines API

	public static final int getLineCount(short[] lines) {
		return lines[0];
	}

	public static final int getLineStart(short[] lines, int line) {
		return lines[line * 5 + 1];
	}

	public static final int getLineLength(short[] lines, int line) {
		return lines[line * 5 + 2];
	}

	public static final int getLineWidth(short[] lines, int line) {
		return lines[line * 5 + 3];
	}

	public static final int getLineHeight(short[] lines, int line) {
		return lines[line * 5 + 4];
	}

	// --------------------------------------------------------------------------------------------------------

	public static void resetSeparator(char separator) {
		separatorChar = '|';
	}

	private void applyPixelFilter(int nImage, int nPalette, PaintState pState) {
		int[] colors = getPaletteColors(nImage, nPalette);
		for (int i = 0; i < colors.length; i++) {
			if ((colors[i] & 0xFFFFFF) != 16711935 && colors[i] >> 24 != 0) {
				colors[i] = GLLib.applyPaintFilter(colors[i], pState);
			}
		}
	}

	private void readModules(OrderedDataInput od) throws IOException {
		nModuleCount = od.readUnsignedShort();

		if (nModuleCount > 0) {
			if ((bsFlags & 0x20) != 0) {
				_pMX = new short[nModuleCount];
				_pMY = new short[nModuleCount];
			} else if ((bsFlags & 2) != 0) {
				_pMXByte = new byte[nModuleCount];
				_pMYByte = new byte[nModuleCount];
			}

			_pModuleWidth = new short[nModuleCount];
			_pModuleHeight = new short[nModuleCount];

			if ((bsFlags & 4) != 0) {
				_pModuleImage = new byte[nModuleCount];
			}

			boolean readPosition = false;
			boolean readSize = false;
			int nSpecialShortsTotal = 0;
			int nSpecialModulesCount = 0;
			boolean readColor = false;
			short[][] extras = null;

			for (int i = 0; i < nModuleCount; i++) {
				boolean readArc = false;
				boolean readTriangle = false;
				int nModuleType = od.readUnsignedByte();

				if (nModuleType != 0) {
					ensureModuleArrays(nModuleCount);
					_pModuleType[i] = (byte) nModuleType;
				}

				boolean readGradient;
				boolean checkOverride;
				if (nModuleType == 0) {
					readSize = true;
					if ((bsFlags & 4) != 0) {
						_pModuleImage[i] = od.readByte();
					}
					readPosition = true;
					readGradient = false;
					readColor = false;
					checkOverride = false;
				} else if (nModuleType == 255) {
					checkOverride = true;
					readColor = true;
					readSize = true;
					readPosition = false;
					readGradient = false;
				} else if (nModuleType == 254) {
					checkOverride = true;
					readColor = true;
					readSize = true;
					readPosition = false;
					readGradient = false;
				} else if (nModuleType == 253) {
					readSize = true;
					readPosition = false;
					readGradient = false;
					readColor = false;
					checkOverride = false;
				} else if (nModuleType == 252) {
					checkOverride = true;
					readSize = true;
					readPosition = false;
					readColor = true;
					readArc = true;
					readGradient = false;
				} else if (nModuleType == 251) {
					checkOverride = true;
					readSize = true;
					readPosition = false;
					readColor = true;
					readArc = true;
					readGradient = false;
				} else if (nModuleType == 250) {
					checkOverride = true;
					readSize = false;
					readPosition = false;
					readColor = true;
					readTriangle = true;
					readGradient = false;
				} else if (nModuleType == 249) {
					checkOverride = true;
					readSize = false;
					readPosition = false;
					readColor = true;
					readTriangle = true;
					readGradient = false;
				} else if (nModuleType == 248) {
					checkOverride = true;
					readSize = true;
					readPosition = false;
					readColor = true;
					readTriangle = false;
					readGradient = false;
				} else if (nModuleType == 247) {
					readPosition = false;
					readSize = true;
					checkOverride = false;
					readColor = true;
					readTriangle = false;
					readGradient = true;
				} else {
					new StringBuilder("Invalid module type : ").append(nModuleType).append("   module #").append(i);
					readGradient = false;
					checkOverride = false;
					GLLib.debugTrace();
				}

				if (checkOverride && hasFlag(4194304)) {
					if (moduleOverride == null) {
						moduleOverride = new boolean[nModuleCount];
					}

					boolean fromPalette = od.readByte() == 1;
					moduleOverride[i] = fromPalette;

					if (fromPalette) {
						// low byte: palette, second byte: color index
						byte palette = od.readByte();
						_pModuleColor[i] &= 0xFF00;
						_pModuleColor[i] = palette & 0xFF | _pModuleColor[i];

						byte colorIndex = od.readByte();
						_pModuleColor[i] &= 0xFF;
						_pModuleColor[i] = (colorIndex & 0xFF) << 8 | _pModuleColor[i];
					}
				}
				if (isModuleOverride(i)) {
					readColor = false;
				}
				if (readColor) {
					_pModuleColor[i] = od.readInt();
				}
				if (readGradient) {
					if (extras == null) {
						extras = new short[nModuleCount][];
					}

					short[] specialShorts = new short[3];

					int int32 = od.readInt();
					specialShorts[0] = (short) int32;
					specialShorts[1] = (short) (int32 >> 16);
					specialShorts[2] = od.readByte();

					extras[i] = specialShorts;

					nSpecialModulesCount++;
					nSpecialShortsTotal += 3;
				}
				if (readPosition) {
					if ((bsFlags & 0x20) != 0) {
						_pMX[i] = od.readShort();
						_pMY[i] = od.readShort();
					} else if ((bsFlags & 2) != 0) {
						_pMXByte[i] = od.readByte();
						_pMYByte[i] = od.readByte();
					}
				}
				if (readSize) {
					if ((bsFlags & 0x10) == 0) {
						_pModuleWidth[i] = (short) od.readUnsignedByte();
						_pModuleHeight[i] = (short) od.readUnsignedByte();
					} else {
						_pModuleWidth[i] = od.readShort();
						_pModuleHeight[i] = od.readShort();
					}
				}
				if (readArc) {
					if (extras == null) {
						extras = new short[nModuleCount][];
					}

					extras[i] = new short[] { od.readShort(), od.readShort() };

					nSpecialModulesCount++;
					nSpecialShortsTotal += 2;
				}
				if (readTriangle) {
					if (extras == null) {
						extras = new short[nModuleCount][];
					}

					extras[i] = new short[] { od.readShort(), od.readShort(), od.readShort(), od.readShort() };

					nSpecialModulesCount++;
					nSpecialShortsTotal += 4;
				}
			}

			if (nSpecialModulesCount > 0) {
				_pModuleExtra = new short[nSpecialShortsTotal];
				_pModuleExtraIndex = new short[nSpecialModulesCount << 1];

				int specialModulePos = 0;
				short specialShortsPos = 0;

				for (short i = 0; i < nModuleCount; i++) {
					int length;
					if (getModuleType(i) == 252 || getModuleType(i) == 251) {
						length = 2;
					} else if (getModuleType(i) == 250 || getModuleType(i) == 249) {
						length = 4;
					} else if (getModuleType(i) == 247) {
						length = 3;
					} else {
						length = -1;
					}
					if (length > 0) {
						_pModuleExtraIndex[specialModulePos << 1] = i;
						_pModuleExtraIndex[(specialModulePos << 1) + 1] = specialShortsPos;

						for (int k = 0; k < length; k++) {
							_pModuleExtra[specialShortsPos] = extras[i][k];
							specialShortsPos++;
						}

						extras[i] = null;
						specialModulePos++;
					}
				}
			}
		}
	}

	private void readPalettes(OrderedDataInput od, int format) throws IOException {
		short pixelFormat = od.readShort();
		nFormat = od.readShort();

		nImages = od.readByte();
		_apnPal = new int[nImages];

		if (_anPalSize == null) {
			_anPalSize = new int[nImages];
		}
		if (_pImageSize == null) {
			_pImageSize = new short[nImages << 1];
		}

		allocPaletteIndexes(nImages);

		for (int i = 0; i < nImages; i++) {
			byte paletteCount = od.readByte();
			_apnPal[i] = paletteCount;
			if (nPalettes < paletteCount) {
				nPalettes = paletteCount;
			}

			GLLib.debugTrace();

			int nColorPerPalette = od.readUnsignedByte();
			if (nColorPerPalette == 0) {
				nColorPerPalette = 256;
			}
			_anPalSize[i] = nColorPerPalette;

			ensurePalettes(nImages);
			readPixelData(od, pixelFormat, nColorPerPalette, i);
		}

		buildBitTables();

		for (int i = 0; i < nImages; i++) {
			short nWidth = od.readShort();
			short nHeight = od.readShort();

			_pImageSize[i << 1] = nWidth;
			_pImageSize[(i << 1) + 1] = nHeight;

			int nDataSize = od.readInt();

			int nPaletteCount = getPaletteCount(i);

			if (aPageTextures == null) {
				aPageTextures = new GLTexture[nPalettes][];
			}

			if ((bsFlags & 0x40000000) != 0) {
				if (imageDataArray == null) {
					imageDataArray = new byte[nImages][];
				}

				imageDataArray[i] = new byte[nDataSize];
				od.read(imageDataArray[i], 0, nDataSize);
			} else {
				imageData = new byte[nDataSize];
				od.read(imageData, 0, nDataSize);
			}

			for (int k = 0; k < nPaletteCount; k++) {
				setPaletteIndex(k);

				if (aPageTextures[k] == null) {
					aPageTextures[k] = new GLTexture[nModuleCount];
				}

				if (nState != 2) {
					reloadTexture(k, i);
				}

				memoryUsed += nWidth * nHeight;
			}
		}

		if (autoFree) {
			clearTemp();
		}

		setPaletteIndex(0);

		bsFlags |= 0x20000000;
	}

	private void readPixelData(OrderedDataInput od, int format, int nColorPerPalette, int image) throws IOException {
		for (int k = 0; k < getPaletteCount(image); k++) {
			palettes[image][k] = new int[nColorPerPalette];
			int[] colors = palettes[image][k];
			if (format == -30584) {
				for (int i = 0; i < nColorPerPalette; i++) {
					int color = od.readInt();

					if ((color & ~0xFFFFFF) != -16777216) {
						hasAlphaPixels = true;
					}

					colors[i] = color;
				}
			} else if (format == 17476) {
				for (int i = 0; i < nColorPerPalette; i++) {
					short color = od.readShort();

					if ((color & 0xF000) != 61440) {
						hasAlphaPixels = true;
					}
					colors[i] = color & 0xF | ((color & 0xF000) << 16 | (color & 0xF000) << 12
							| (color & 0xF00) << 12 | (color & 0xF00) << 8 | (color & 0xF0) << 8
							| (color & 0xF0) << 4 | (color & 0xF) << 4);
				}
			} else if (format == 21781) {
				for (int i = 0; i < nColorPerPalette; i++) {
					short color = od.readShort();

					int alpha;
					if ((color & 0x8000) != 32768) {
						hasAlphaPixels = true;
						alpha = 0;
					} else {
						alpha = -16777216;
					}

					int colorFinal = alpha | (color & 0x7C00) << 9 | (color & 0x3E0) << 6 | (color & 0x1F) << 3;

					if (colorFinal == 16253176) {
						colorFinal = 16711935;
					}

					colors[i] = colorFinal;
				}
			} else {
				new StringBuilder("Sprite Pixel Format Error: Unsupported format! Format ID: 0x").append(Integer.toHexString(format));
				GLLib.debugTrace();
			}

			if (GLLib.isPaintFilterEnabled()) {
				applyPixelFilter(image, k, GLLib.getCurrentPaintState());
			}
		}
	}

	private void drawTextLine(Marker marker, String text, int x, int y, int anchor, boolean restorePalette) {
		drawTextBlock(marker, text, null, x, y, anchor, -1, restorePalette, true, false);
	}

	private void drawTextBlock(Marker marker, String text, char[] chars, int x, int y, int anchor, int paletteIndex,
			boolean restorePalette, boolean measureFirst, boolean positioned) {
		boolean isString = text != null;

		if (text != null || chars != null) {
			if (!positioned) {
				if (textScale >= 0) {
					y += baseOffsetY * textScale >> 8;
				} else {
					y += baseOffsetY;
				}
				if (measureFirst) {
					measureLines(text, chars);
				}

				if ((anchor & 0x2B) != 0) {
					if (!measureFirst) {
						measureLines(text, chars);
					}

					if ((anchor & 8) != 0) {
						x -= textWidth;
					} else if ((anchor & 1) != 0) {
						x -= textWidth >> 1;
					}

					if ((anchor & 0x20) != 0) {
						y -= textHeight;
					} else if ((anchor & 2) != 0) {
						y -= textHeight >> 1;
					}
				}
			}

			if (restorePalette) {
				savedPalette = currentPalettes[0];
			}

			int start = drawStart >= 0 ? drawStart : 0;
			int end;
			if (isString) {
				end = drawEnd >= 0 ? drawEnd : text.length();
			} else {
				end = drawEnd >= 0 ? drawEnd : chars.length;
			}

			if (drawLimit >= 0 && end > drawLimit) {
				end = drawLimit;
			}

			if (end > start) {
				int len;
				char[] textChars;
				String source;

				if (useTextBuffer) {
					len = end - start + 4;

					if (_sBuff == null) {
						_sBuff = new char[GLLib.max(1024, len)];
					}

					if (_sBuff.length < len) {
						_sBuff = new char[len];
					}

					if (chars == null) {
						text.getChars(start, end, _sBuff, 2);
						text = null;
						textChars = _sBuff;
					} else {
						GLLib.arrayCopy(chars, start, _sBuff, 2, end - start);
						textChars = _sBuff;
					}
					// wrap the text with palette codes of the current palette
					_sBuff[0] = '\u0001';
					_sBuff[1] = (char) currentPalettes[0];
					_sBuff[len - 2] = '\u0001';
					_sBuff[len - 1] = (char) currentPalettes[0];

					start = 0;

					GLLib.reorderText(textChars, len, true, true);
					source = text;
				} else {
					len = end;
					textChars = chars;
					source = text;
				}

				if (paletteIndex != -1) {
					// draw the outline with the given palette
					boolean savedUseBuffer = useTextBuffer;
					boolean savedLocked = paletteLocked;
					paletteLocked = false;
					int savedPaletteIndex = currentPalettes[0];

					setPaletteIndex(paletteIndex);

					useTextBuffer = false;
					setPaletteCodesAllowed(false);

					int savedStart = drawStart;
					int savedEnd = drawEnd;
					drawStart = start;
					drawEnd = len;
					drawTextBlock(marker, source, textChars, x - 1, y - 1, 0, -1, false, false, true);
					drawTextBlock(marker, source, textChars, x - 1, y + 1, 0, -1, false, false, true);
					drawTextBlock(marker, source, textChars, x + 1, y + 1, 0, -1, false, false, true);
					drawTextBlock(marker, source, textChars, x + 1, y - 1, 0, -1, false, false, true);

					drawStart = savedStart;
					drawEnd = savedEnd;

					setPaletteCodesAllowed(!savedLocked);
					useTextBuffer = savedUseBuffer;
					setPaletteIndex(savedPaletteIndex);
				}

				int penX = x;

				for (; start < len; start++) {
					char ch = charAt(source, textChars, start);

					if (ch == '\\') {
						start++;
						char code = charAt(source, textChars, start);

						if (code == '_') {
							underline = !underline;
						} else if (code == '^') {
							bold = !bold;
						} else {
							int nPalIdx = code & 0xFF;
							if (!paletteLocked) {
								nPalIdx -= 48;
								setPaletteIndex(nPalIdx);
							}
						}
					} else if (ch != separatorChar) {
						int module;
						if (ch > ' ') {
							module = getCharIndex(ch);
						} else {
							if (ch == ' ') {
								if (underline) {
									int underlineModule = getCharIndex(95);
									paintFrame(marker, underlineModule, (getSpaceAdvance() - getCharWidth(underlineModule) >> 1) + penX, y, 0);
								}
								penX += getSpaceAdvance();
								continue;
							}
							if (ch == '\n') {
								y = getLineGap() + getLineAscent() + y;
								penX = x;
								continue;
							}
							if (ch == '\u0001') {
								start++;
								char pal = charAt(source, textChars, start);
								if (pal < nPalettes && !paletteLocked) {
									setPaletteIndex(pal);
								}
								if (pal == '\u00ff' && !paletteLocked) {
									currentPalettes[0] = savedPalette;
								}
								continue;
							}
							if (ch != '\u0002') {
								continue;
							}
							start++;
							module = charAt(source, textChars, start);
						}
						paintFrame(marker, module, penX, y, 0);
						if (underline) {
							int underlineModule = getCharIndex(95);
							paintFrame(marker, underlineModule, (getCharWidth(module) - getCharWidth(underlineModule) >> 1) + penX, y, 0);
						}
						if (bold) {
							penX++;
							paintFrame(marker, module, penX, y, 0);
						}
						penX += getCharWidth(module) + getCharSpacing();
					}
				}

				if (restorePalette) {
					currentPalettes[0] = savedPalette;
				}
			}
		}
	}

	private void measureLines(String text, char[] chars) {
		if (text != null || chars != null) {
			textWidth = 0;
			textHeight = getLineAscent();

			boolean isString = text != null;
			int i = drawStart >= 0 ? drawStart : 0;
			int end = isString ? drawEnd >= 0 ? drawEnd : text.length() : drawEnd >= 0 ? drawEnd : chars.length;

			boolean boldOn = bold;
			int lineWidth = 0;

			for (; i < end; i++) {
				char ch = charAt(text, chars, i);

				if (ch == '\\') {
					i++;
					if (charAt(text, chars, i) == '^') {
						boldOn = !boldOn;
					}
				} else {
					int module;
					if (ch > ' ') {
						module = getCharIndex(ch);
					} else {
						if (ch == separatorChar) {
							continue;
						}
						if (ch == ' ') {
							lineWidth = getSpaceAdvance() + lineWidth;
							continue;
						}
						if (ch == '\n') {
							if (lineWidth > textWidth) {
								textWidth = lineWidth;
							}
							textHeight += getLineGap() + getLineAscent();
							lineWidth = 0;
							continue;
						}
						if (ch == '\u0001') {
							i++;
							continue;
						}
						if (ch != '\u0002') {
							continue;
						}
						i++;
						module = charAt(text, chars, i);
					}
					lineWidth = getCharWidth(module) + getCharSpacing() + lineWidth;
					Math.abs(0);
					if (boldOn) {
						lineWidth++;
					}
				}
			}
			if (lineWidth > textWidth) {
				textWidth = lineWidth;
			}
			if (textWidth > 0) {
				textWidth -= getCharSpacing();
			}
		}
	}

	/**
	 * Fill jagged edge.
	 */
	private static void fillEdges(int[] pix, int w, int h, int jagSize) {
		int size = w * h;
		for (int i = 1; i < size - 1; i++) {
			if (isTransparentPixel(pix[i])) {
				for (int j = 1; j <= jagSize; j++) {
					if (!isTransparentPixel(pix[i + 1])) {
						// replace with pixel right
						pix[i] = (pix[i + 1] & 0xFFFFFF);
					} else if (!isTransparentPixel(pix[i - 1])) {
						// replace with pixel left
						pix[i] = (pix[i - 1] & 0xFFFFFF);
					} else if (i - w * j > 0 && !isTransparentPixel(pix[i - w * j])) {
						// replace with pixel up
						pix[i] = (pix[i - w * j] & 0xFFFFFF);
					} else if (i + w * j < size && !isTransparentPixel(pix[i + w * j])) {
						// replace with pixel down
						pix[i] = (pix[i + w * j] & 0xFFFFFF);
					}
				}
			}
		}
	}

	private void computeFrameBounds(int[] rect, int frame, int x, int y, int transform, boolean walkModules) {
		if (!walkModules && getFrameModuleCount(frame) > 0) {
			int rectLeft = getRectX(frame);
			int rectTop = getRectY(frame);
			int rectWidth = getRectWidth(frame);
			int rectHeight = getRectHeight(frame);
			if ((transform & 1) != 0) {
				rectLeft = -rectLeft - rectWidth;
			}
			if ((transform & 2) != 0) {
				rectTop = -rectTop - rectHeight;
			}
			int outTop;
			int outWidth;
			int outHeight;
			if ((transform & 4) != 0) {
				outTop = rectLeft;
				rectLeft = -rectTop - rectHeight;
				outHeight = rectWidth;
				outWidth = rectHeight;
			} else {
				outTop = rectTop;
				outHeight = rectHeight;
				outWidth = rectWidth;
			}

			if (GLLib.isEffectActive(18)) {
				if (GLLib.isScalePosition()) {
					x = GLLib.getScaleX() * x / 100;
					y = GLLib.getScaleY() * y / 100;
				}

				rectLeft = rectLeft * GLLib.getScaleX() / 100;
				outTop = outTop * GLLib.getScaleY() / 100;
				outWidth = outWidth * GLLib.getScaleX() / 100;
				outHeight = outHeight * GLLib.getScaleY() / 100;
			}

			boundsLeft = rectLeft + x;
			boundsTop = outTop + y;
			boundsRight = outWidth + boundsLeft;
			boundsBottom = boundsTop + outHeight;
		} else {
			// walk the frame modules to collect their bounds
			boundsLeft = Integer.MAX_VALUE;
			boundsTop = Integer.MAX_VALUE;
			boundsRight = Integer.MIN_VALUE;
			boundsBottom = Integer.MIN_VALUE;
			computeBoundsMode = 1;
			paintFrame(null, frame, x, y, transform);
			computeBoundsMode = 0;
		}
		rect[0] = boundsLeft;
		rect[1] = boundsTop;
		rect[2] = boundsRight;
		rect[3] = boundsBottom;
	}

	private boolean decodePixels(int index, byte[] data, int dataOffset, int offX, int offY, int w, int h, int rowWidth,
			boolean isPalette) {
		int destI = rowWidth * offY + offX;
		int len;

		if (rowWidth == 0) {
			len = w * h;
		} else {
			len = (h + offY - 1) * rowWidth + w + offX;
		}

		if (isPalette) {
			if (tempIntBuffer == null) {
				tempIntBuffer = new int[1048576];
			}
			new StringBuilder("DecodeImage_Algorithm: Module WxH > temp_int.length (").append(w).append(" x ")
					.append(h).append(" = ").append(w * h).append(" > ").append(tempIntBuffer.length)
					.append(")! Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
			GLLib.debugTrace();
		} else {
			if (tempByteBuffer == null) {
				tempByteBuffer = new byte[1048576];
			}
			new StringBuilder("DecodeImage_Algorithm: Module WxH > temp_byte.length (").append(w).append(" x ")
					.append(h).append(" = ").append(w * h).append(" > ").append(tempByteBuffer.length)
					.append(")!  Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
			GLLib.debugTrace();
		}

		int[] palette = null;

		if (isPalette) {
			if ((bsFlags & 0x4000) != 0 && (runtimeFlags & 0x10) == 0) {
				palette = getPaletteColors(index, currentPalettes[0]);
			}

			if (palette == null) {
				palette = getPaletteColors(index, currentPalettes[index]);
			}

			if (palette == null) {
				return false;
			}
		}

		int RGB = 0;
		byte uRGB = 0;

		if (nFormat == 25840) {
			int nX = destI;
			int row = offY;
			while (nX < len) {
				int value = data[dataOffset++] & 0xFF;
				if (isPalette) {
					RGB = palette[paletteMask[index] & value];
				} else {
					uRGB = (byte) (paletteMask[index] & value);
				}
				int nLen = value >> paletteShift[index];
				while (nLen-- >= 0) {
					if (isPalette) {
						tempIntBuffer[nX++] = RGB;
					} else {
						tempByteBuffer[nX++] = uRGB;
					}
					if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
						row++;
						nX += rowWidth - w;
					}
				}
			}
		} else if (nFormat == 10225) {
			int nX = destI;
			int row = offY;
			while (nX < len) {
				int value = data[dataOffset++] & 0xFF;
				if (value > 127) {
					int colorIndex = data[dataOffset++] & 0xFF;
					if (isPalette) {
						RGB = palette[colorIndex];
					} else {
						uRGB = (byte) colorIndex;
					}
					int nLen = value - 128;
					while (nLen-- > 0) {
						if (isPalette) {
							tempIntBuffer[nX++] = RGB;
						} else {
							tempByteBuffer[nX++] = uRGB;
						}
						if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
							row++;
							nX += rowWidth - w;
						}
					}
					continue;
				}
				if (isPalette) {
					tempIntBuffer[nX++] = palette[value];
				} else {
					tempByteBuffer[nX++] = (byte) value;
				}
				if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
					row++;
					nX += rowWidth - w;
				}
			}
		} else if (nFormat == 22258) {
			int src = dataOffset - 1;
			int nX = destI - 1;
			int last = len - 1;
			if (nX < last) {
				do {
					int value = data[++src];
					if (value < 0) {
						// run of distinct indices
						value += 128;
						int nCount = value;
						do {
							if (isPalette) {
								tempIntBuffer[++nX] = palette[data[++src] & 0xFF];
							} else {
								tempByteBuffer[++nX] = data[++src];
							}
							if (rowWidth > 0 && nX >= offY * rowWidth + w + offX) {
								offY++;
								nX += rowWidth - w;
							}
						} while (--nCount > 0);
					} else {
						// run of one repeated index
						if (isPalette) {
							RGB = palette[data[++src] & 0xFF];
						} else {
							uRGB = data[++src];
						}
						int nCount = value;
						do {
							if (isPalette) {
								tempIntBuffer[++nX] = RGB;
							} else {
								tempByteBuffer[++nX] = uRGB;
							}
							if (rowWidth > 0 && nX >= offY * rowWidth + w + offX) {
								offY++;
								nX += rowWidth - w;
							}
						} while (--nCount > 0);
					}
				} while (nX < last);
			}
		} else if (nFormat == 5632) {
			int remaining = (((len & 1) == 0 ? 0 : 2) + len) >> 1;
			int nX = destI;
			int row = offY;
			while (--remaining >= destI) {
				byte packed = data[dataOffset++];
				if (isPalette) {
					tempIntBuffer[nX++] = palette[packed >> 4 & 0xF];
					tempIntBuffer[nX++] = palette[packed & 0xF];
				} else {
					tempByteBuffer[nX++] = (byte) (packed >> 4 & 0xF);
					tempByteBuffer[nX++] = (byte) (packed & 0xF);
				}
				if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
					row++;
					nX += rowWidth - w;
					remaining -= rowWidth - w;
				}
			}
		} else if (nFormat == 1024) {
			int remaining = (((len & 3) == 0 ? 0 : 4) + len) >> 2;
			int nX = destI;
			int row = offY;
			while (--remaining >= destI) {
				byte packed = data[dataOffset++];
				if (isPalette) {
					tempIntBuffer[nX++] = palette[packed >> 6 & 3];
					tempIntBuffer[nX++] = palette[packed >> 4 & 3];
					tempIntBuffer[nX++] = palette[packed >> 2 & 3];
					tempIntBuffer[nX++] = palette[packed & 3];
				} else {
					tempByteBuffer[nX++] = (byte) (packed >> 6 & 3);
					tempByteBuffer[nX++] = (byte) (packed >> 4 & 3);
					tempByteBuffer[nX++] = (byte) (packed >> 2 & 3);
					tempByteBuffer[nX++] = (byte) (packed & 3);
				}
				if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
					row++;
					nX += rowWidth - w;
					remaining -= rowWidth - w;
				}
			}
		} else if (nFormat == 512) {
			int remaining = (((len & 7) == 0 ? 0 : 8) + len) >> 3;
			int nX = destI;
			int row = offY;
			while (--remaining >= destI) {
				byte packed = data[dataOffset++];
				if (isPalette) {
					tempIntBuffer[nX++] = palette[packed >> 7 & 1];
					tempIntBuffer[nX++] = palette[packed >> 6 & 1];
					tempIntBuffer[nX++] = palette[packed >> 5 & 1];
					tempIntBuffer[nX++] = palette[packed >> 4 & 1];
					tempIntBuffer[nX++] = palette[packed >> 3 & 1];
					tempIntBuffer[nX++] = palette[packed >> 2 & 1];
					tempIntBuffer[nX++] = palette[packed >> 1 & 1];
					tempIntBuffer[nX++] = palette[packed & 1];
				} else {
					tempByteBuffer[nX++] = (byte) (packed >> 7 & 1);
					tempByteBuffer[nX++] = (byte) (packed >> 6 & 1);
					tempByteBuffer[nX++] = (byte) (packed >> 5 & 1);
					tempByteBuffer[nX++] = (byte) (packed >> 4 & 1);
					tempByteBuffer[nX++] = (byte) (packed >> 3 & 1);
					tempByteBuffer[nX++] = (byte) (packed >> 2 & 1);
					tempByteBuffer[nX++] = (byte) (packed >> 1 & 1);
					tempByteBuffer[nX++] = (byte) (packed & 1);
				}
				if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
					row++;
					nX += rowWidth - w;
					remaining -= rowWidth - w;
				}
			}
		} else if (nFormat == 22018) {
			int nX = destI;
			while (--len >= destI) {
				if (isPalette) {
					tempIntBuffer[nX++] = palette[data[dataOffset++] & 0xFF];
				} else {
					tempByteBuffer[nX++] = data[dataOffset++];
				}
				if (rowWidth > 0 && nX >= offY * rowWidth + w + offX) {
					offY++;
					len -= rowWidth - w;
					nX += rowWidth - w;
				}
			}
		} else if (nFormat == -23198) {
			int remaining = len;
			int nX = destI;
			while (--remaining >= destI) {
				if (isPalette) {
					int alpha = (data[dataOffset] & 0xFF) << 24;
					tempIntBuffer[nX++] = palette[data[dataOffset + 1] & 0xFF] & 0xFFFFFF | alpha;
					dataOffset += 2;
				} else {
					tempByteBuffer[nX++] = data[dataOffset++];
				}
				if (rowWidth > 0 && nX >= offY * rowWidth + w + offX) {
					offY++;
					nX += rowWidth - w;
					remaining -= rowWidth - w;
				}
			}
			return true;
		} else if (nFormat == -22976) {
			int nX = destI;
			int row = offY;
			while (nX < len) {
				int value = data[dataOffset++] & 0xFF;
				if (isPalette) {
					RGB = palette[paletteMask[index] & value];
				} else {
					uRGB = (byte) (paletteMask[index] & value);
				}
				int nLen = value >> paletteShift[index];
				while (nLen-- >= 0) {
					if (isPalette) {
						tempIntBuffer[nX++] = RGB;
					} else {
						tempByteBuffer[nX++] = uRGB;
					}
					if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
						row++;
						nX += rowWidth - w;
					}
				}
			}

			// second pass: alpha channel
			nX = destI;
			while (nX < len) {
				int value = data[dataOffset++] & 0xFF;
				if (value == 254) {
					int nLen = data[dataOffset++] & 0xFF;
					int alpha = data[dataOffset++] & 0xFF;
					while (nLen-- > 0) {
						if (isPalette) {
							tempIntBuffer[nX] = alpha << 24 | tempIntBuffer[nX] & 0xFFFFFF;
							nX++;
						}
						if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
							row++;
							nX += rowWidth - w;
						}
					}
					continue;
				}
				if (isPalette) {
					tempIntBuffer[nX] = value << 24 | tempIntBuffer[nX] & 0xFFFFFF;
					nX++;
					if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
						row++;
						nX += rowWidth - w;
					}
				}
			}
		} else if (nFormat == -24281) {
			int nX = destI;
			int row = offY;
			while (nX < len) {
				int value = data[dataOffset++] & 0xFF;
				if (value > 127) {
					int colorIndex = data[dataOffset++] & 0xFF;
					if (isPalette) {
						RGB = palette[colorIndex];
					} else {
						uRGB = (byte) colorIndex;
					}
					int nLen = value - 128;
					while (nLen-- > 0) {
						if (isPalette) {
							tempIntBuffer[nX++] = RGB;
						} else {
							tempByteBuffer[nX++] = uRGB;
						}
						if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
							row++;
							nX += rowWidth - w;
						}
					}
					continue;
				}
				if (isPalette) {
					tempIntBuffer[nX++] = palette[value];
				} else {
					tempByteBuffer[nX++] = (byte) value;
				}
				if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
					row++;
					nX += rowWidth - w;
				}
			}

			// second pass: alpha channel
			nX = destI;
			while (nX < len) {
				int value = data[dataOffset++] & 0xFF;
				if (value == 254) {
					int nLen = data[dataOffset++] & 0xFF;
					int alpha = data[dataOffset++] & 0xFF;
					while (nLen-- > 0) {
						if (isPalette) {
							tempIntBuffer[nX] = alpha << 24 | tempIntBuffer[nX] & 0xFFFFFF;
							nX++;
							if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
								row++;
								nX += rowWidth - w;
							}
						}
					}
					continue;
				}
				if (isPalette) {
					tempIntBuffer[nX] = value << 24 | tempIntBuffer[nX] & 0xFFFFFF;
					nX++;
					if (rowWidth > 0 && nX >= row * rowWidth + w + offX) {
						row++;
						nX += rowWidth - w;
					}
				}
			}
		} else {
			new StringBuilder("ERROR : sprite encoding for ").append(Integer.toHexString(nFormat))
					.append(" is not enabled. Check sprite_useEncodeFormat in GllibConfiguration");
			GLLib.debugTrace();
		}
		return true;
	}

	private final int getCharWidth(int chr) {
		return textScale >= 0 ? getFModuleOffsetX(chr, 0) * textScale >> 8 : getFModuleOffsetX(chr, 0);
	}

	private void ensurePalettes(int count) {
		if (palettes == null) {
			int[] dims = { count, 16 };
			palettes = (int[][][]) Array.newInstance(int[].class, dims);
		}
	}

	private int findExtraOffset(int index) {
		if (_pModuleExtraIndex != null) {
			for (int i = 0; i < _pModuleExtraIndex.length; i += 2) {
				if (_pModuleExtraIndex[i] == index) {
					return _pModuleExtraIndex[i + 1];
				}
			}
		}
		return -1;
	}

	public static int[] getScratchInts() {
		return temp;
	}

	private void buildBitTables() {
		// bitmask and bitshift per image for the packed index formats
		if (nFormat == 25840 || nFormat == -22976) {
			if (paletteMask == null) {
				paletteMask = new int[nImages];
				paletteShift = new int[nImages];
			}

			for (int i = 0; i < nImages; i++) {
				int maxIndex = _anPalSize[i] - 1;

				paletteMask[i] = 1;
				paletteShift[i] = 0;

				while (maxIndex != 0) {
					maxIndex >>= 1;
					paletteMask[i] <<= 1;
					paletteShift[i]++;
				}

				paletteMask[i]--;
			}
		}
	}

	public static final int getTextWidth() {
		return textWidth;
	}

	private int getSpaceAdvance() {
		return textScale >= 0 ? spaceWidth * textScale >> 8 : spaceWidth;
	}

	private int getCharSpacing() {
		return textScale >= 0 ? textScale * 0 >> 8 : 0;
	}

	private int getLineAscent() {
		return textScale >= 0 ? lineAscent * textScale >> 8 : lineAscent;
	}

	private void readFrameModules(OrderedDataInput od) throws IOException {
		int nFModuleCount = od.readUnsignedShort();

		if (nFModuleCount > 0) {
			if ((bsFlags & 0x100000) != 0) {
				_pFModuleIdxShort = new short[nFModuleCount];
			} else {
				_pFModuleIdxByte = new byte[nFModuleCount];
			}

			_pFModuleOX = new short[nFModuleCount];
			_pFModuleOY = new short[nFModuleCount];
			_pFModuleFlags = new byte[nFModuleCount];

			if ((bsFlags & 0x4000) != 0) {
				_pFModulePal = new byte[nFModuleCount];
			}

			for (int i = 0; i < nFModuleCount; i++) {
				if ((bsFlags & 0x100000) != 0) {
					_pFModuleIdxShort[i] = od.readShort();
				} else {
					_pFModuleIdxByte[i] = od.readByte();
				}

				if ((bsFlags & 0x400) != 0) {
					_pFModuleOX[i] = od.readShort();
					_pFModuleOY[i] = od.readShort();
				} else {
					_pFModuleOX[i] = od.readByte();
					_pFModuleOY[i] = od.readByte();
				}

				if ((bsFlags & 0x4000) != 0) {
					_pFModulePal[i] = od.readByte();
				}

				_pFModuleFlags[i] = od.readByte();
			}
		}
	}

	private void readImageAtlas(OrderedDataInput od, int j) throws IOException {
		byte padding = od.readByte();

		short atlasWidth = od.readShort();

		short atlasHeight = od.readShort();

		nImages = od.readByte();

		_pPaletteId = new short[nImages];
		_apnPal = new int[nImages];

		if (_anPalSize == null) {
			_anPalSize = new int[nImages];
		}

		nPalettes = 1;

		allocPaletteIndexes(nImages);

		if (aPageTextures == null) {
			aPageTextures = new GLTexture[nPalettes][];
		}

		ensurePalettes(nImages);

		for (int imageIdx = 0; imageIdx < nImages; imageIdx++) {
			short pixelFormat = od.readShort();
			_pPaletteId[imageIdx] = od.readShort();

			int nColors = od.readByte() & 0xFF;

			_apnPal[imageIdx] = nColors;

			if (nColors == 0) {
				nColors = 256;
			}
			_anPalSize[imageIdx] = nColors;

			readPixelData(od, pixelFormat, nColors, imageIdx);
		}

		buildBitTables();

		short readModuleDataCount = od.readShort();

		imageDataArray = new byte[readModuleDataCount][];

		for (int imageIdx = 0; imageIdx < readModuleDataCount; imageIdx++) {
			int imageDataSize;
			if ((bsFlags & 0x80) != 0) {
				imageDataSize = od.readInt();
			} else {
				imageDataSize = od.readUnsignedShort();
			}

			memoryUsed += imageDataSize;
			imageDataArray[imageIdx] = new byte[imageDataSize];
			od.read(imageDataArray[imageIdx], 0, imageDataSize);
		}

		if (aPageTextures[0] == null) {
			aPageTextures[0] = new GLTexture[1];
		}

		if (aPageTextures[0][0] != null) {
			aPageTextures[0][0].deleteTexture(false);
			aPageTextures[0][0] = null;
		}

		for (int i = 0; i < nModuleCount; i++) {
			short index = od.readShort();
			byte[] moduleData = imageDataArray[index];

			int image = getModuleImage(i);
			nFormat = _pPaletteId[image];

			if (moduleData != null) {
				decodePixels(image, moduleData, 0, getModuleX(i) - padding, getModuleY(i) - padding,
						padding * 2 + getModuleWidth(i), padding * 2 + getModuleHeight(i), atlasWidth, true);
			}
		}

		if (GLLib.isFillEdgesEnabled()) {
			fillEdges(tempIntBuffer, atlasWidth, atlasHeight, 1);
		}

		aPageTextures[0][0] = GLTexture.create(tempIntBuffer, atlasWidth, atlasHeight);

		bsFlags |= 0x20000000;
	}

	private static void setPaletteCodesAllowed(boolean allowPaletteCodes) {
		paletteLocked = !allowPaletteCodes;
	}

	public static int[] getTempInts(int[] obj) {
		if (tempIntBuffer == null) {
			tempIntBuffer = new int[1048576];
		}
		return tempIntBuffer;
	}

	private void readFrames(OrderedDataInput od) throws IOException {
		if ((bsFlags & 0x8000) != 0) {
			int nRectsOverrideTotal = od.readUnsignedShort() << 2;

			if ((bsFlags & 0x400) == 0) {
				_pRectByte = new byte[nRectsOverrideTotal];
				od.read(_pRectByte, 0, nRectsOverrideTotal);
			} else {
				_pRectShort = new short[nRectsOverrideTotal];

				for (int i = 0; i < nRectsOverrideTotal; i++) {
					_pRectShort[i] = od.readShort();
				}
			}
		}

		int nFrameCount = od.readUnsignedShort();

		if (nFrameCount > 0) {
			if ((bsFlags & 0x800) != 0) {
				_pFrameModCountShort = new short[nFrameCount];
			} else {
				_pFrameModCountByte = new byte[nFrameCount];
			}

			_pFrameFmStart = new short[nFrameCount];

			if ((bsFlags & 0x8000) != 0) {
				_pRectStart = new short[nFrameCount + 1];
			}

			short nTotalLength = 0;
			for (int i = 0; i < nFrameCount; i++) {

				if ((bsFlags & 0x800) != 0) {
					_pFrameModCountShort[i] = od.readShort();
				} else {
					_pFrameModCountByte[i] = od.readByte();
				}

				_pFrameFmStart[i] = od.readShort();

				if ((bsFlags & 0x8000) != 0) {
					_pRectStart[i] = nTotalLength;
					nTotalLength += od.readByte();
				}
			}

			if ((bsFlags & 0x8000) != 0) {
				_pRectStart[_pRectStart.length - 1] = nTotalLength;
			}

			if ((bsFlags & 0x1000) == 0) {
				int nRectsTotal = nFrameCount << 2;
				if ((bsFlags & 0x400) == 0) {
					_pFrameRectByte = new byte[nRectsTotal];
					for (int i = 0; i < nRectsTotal; i++) {
						_pFrameRectByte[i] = od.readByte();
					}
				} else {
					_pFrameRectShort = new short[nRectsTotal];

					for (int i = 0; i < nRectsTotal; i++) {
						_pFrameRectShort[i] = od.readShort();
					}
				}
			}
		}
	}

	public static void setUseTextBuffer(boolean on) {
		useTextBuffer = on;
	}

	private void readAnimFrames(OrderedDataInput od) throws IOException {
		int nAFrameLength = od.readUnsignedShort();

		if (nAFrameLength > 0) {
			if ((bsFlags & 0x200000) != 0) {
				_pAFrameIdxShort = new short[nAFrameLength];
			} else {
				_pAFrameIdxByte = new byte[nAFrameLength];
			}

			_pAFrameTime = new byte[nAFrameLength];

			if ((bsFlags & 0x40000) != 0) {
				_pAFXShort = new short[nAFrameLength];
				_pAFYShort = new short[nAFrameLength];
			} else {
				_pAFXByte = new byte[nAFrameLength];
				_pAFYByte = new byte[nAFrameLength];
			}

			_pAFlags = new byte[nAFrameLength];

			for (int i = 0; i < nAFrameLength; i++) {
				if ((bsFlags & 0x200000) != 0) {
					_pAFrameIdxShort[i] = od.readShort();
				} else {
					_pAFrameIdxByte[i] = od.readByte();
				}

				_pAFrameTime[i] = od.readByte();

				if ((bsFlags & 0x40000) != 0) {
					_pAFXShort[i] = od.readShort();
					_pAFYShort[i] = od.readShort();
				} else {
					_pAFXByte[i] = od.readByte();
					_pAFYByte[i] = od.readByte();
				}

				_pAFlags[i] = od.readByte();
			}
		}
	}

	private void readAnims(OrderedDataInput od) throws IOException {
		int nAnimCount = od.readUnsignedShort();

		if (nAnimCount > 0) {
			_pAnimLength = new byte[nAnimCount];
			_pAnimStart = new short[nAnimCount];

			for (int i = 0; i < nAnimCount; i++) {
				_pAnimLength[i] = od.readByte();
				_pAnimStart[i] = od.readShort();
			}
		}
	}

	private void readRemaps(OrderedDataInput od) throws IOException {
		short nRemapCount = od.readShort();

		remapsTable = new short[nRemapCount][];

		if ((nExtraFlags & 0x40000) != 0) {
			if ((nExtraFlags & 0x80000) != 0) {
				remapsOffsetsShort = new short[nRemapCount][];
			} else {
				remapsOffsetsBytes = new byte[nRemapCount][];
			}
		}

		for (int i = 0; i < nRemapCount; i++) {
			if (remapsTable[i] == null) {
				remapsTable[i] = new short[nModuleCount];

				for (int j = 0; j < nModuleCount; j++) {
					remapsTable[i][j & 0xFFFF] = (short) j;
				}
			}
			if ((nExtraFlags & 0x40000) != 0) {
				if ((nExtraFlags & 0x80000) != 0) {
					remapsOffsetsShort[i] = new short[nModuleCount << 1];
				} else {
					remapsOffsetsBytes[i] = new byte[nModuleCount << 1];
				}
			}

			short nCount = od.readShort();

			for (int j = 0; j < nCount; j++) {
				short nIndex = od.readShort();
				short nValue = od.readShort();
				remapsTable[i][nIndex & 0xFFFF] = nValue;

				if ((nExtraFlags & 0x40000) != 0) {
					if ((nExtraFlags & 0x80000) != 0) {
						short offsetX = od.readShort();
						short offsetY = od.readShort();
						remapsOffsetsShort[i][nIndex << 1] = offsetX;
						remapsOffsetsShort[i][(nIndex << 1) + 1] = offsetY;
					} else {
						remapsOffsetsBytes[i][nIndex << 1] = od.readByte();
						remapsOffsetsBytes[i][(nIndex << 1) + 1] = od.readByte();
					}
				}
			}
		}
	}

	private int getFrameFlags(int frame, int fmodule) {
		return getFModuleFlags(getFrameModule(frame, fmodule));
	}

	private void readPngImages(OrderedDataInput od) throws IOException {
		if ((bsFlags & 0x20000000) != 0) {
			if ((bsFlags & 0x40000000) != 0) {
				nImages = od.readByte();
				pngPaletteArray = new byte[nImages][];
			} else {
				nImages = 1;
			}

			_apnPal = new int[nImages];
			_anPalSize = new int[nImages];
			imageDataArray = new byte[nImages][];

			for (int image_index = 0; image_index < nImages; image_index++) {
				if ((bsFlags & 0x40000000) != 0) {
					od.readShort();
					od.readShort();
				}

				int nDataSize;
				if ((bsFlags & 0x80) != 0) {
					nDataSize = od.readInt();
				} else {
					nDataSize = od.readUnsignedShort();
					GLLib.debugTrace();
				}

				if ((bsFlags & 0x40000000) != 0) {
					imageDataArray[image_index] = new byte[nDataSize];
					od.read(imageDataArray[image_index], 0, nDataSize);
				} else {
					imageData = new byte[nDataSize];
					od.read(imageData, 0, nDataSize);
				}

				int nPaletteCount = od.readUnsignedByte();

				_apnPal[image_index] = nPaletteCount;

				if (nPalettes < nPaletteCount) {
					nPalettes = nPaletteCount;
				}

				GLLib.debugTrace();

				int nColors;
				if ((bsFlags & 0x40000000) != 0) {
					nColors = od.readUnsignedByte();
					if (nColors == 0) {
						nColors = 256;
					}

					// PLTE chunk data followed by the tRNS chunk data
					int plteLength = nColors * 3 + 4;
					int trnsLength = nColors + 4;
					int nPalSize = plteLength + trnsLength;

					pngPaletteArray[image_index] = new byte[nPaletteCount * nPalSize];

					System.arraycopy(imageDataArray[image_index], 41, pngPaletteArray[image_index], 0, plteLength);
					System.arraycopy(imageDataArray[image_index], plteLength + 41 + 8, pngPaletteArray[image_index], plteLength, trnsLength);

					od.read(pngPaletteArray[image_index], nPalSize, (nPaletteCount - 1) * nPalSize);
				} else {
					nColors = od.readUnsignedByte();
					if (nColors == 0) {
						nColors = 256;
					}

					int plteLength = nColors * 3 + 4;
					int trnsLength = nColors + 4;
					int nPalSize = plteLength + trnsLength;

					pngPalette = new byte[nPaletteCount * nPalSize];
					System.arraycopy(imageData, 41, pngPalette, 0, plteLength);
					System.arraycopy(imageData, plteLength + 41 + 8, pngPalette, plteLength, trnsLength);

					od.read(pngPalette, nPalSize, (nPaletteCount - 1) * nPalSize);

					int pos = plteLength;

					for (int p = 0; p < nPaletteCount; p++) {
						for (int c = 0; c < nColors; c++) {
							int alpha = pngPalette[pos] & 0xFF;
							if (alpha != 255) {
								hasAlphaPixels = true;
								if (alpha != 0) {
									break;
								}
							}
							pos++;
						}
						pos = plteLength + 4 + pos;
					}
				}

				_anPalSize[image_index] = nColors;
			}
		}
	}

	private int getFrameModule(int frame, int fmodule) {
		return _pFrameFmStart[frame] + fmodule & 0xFFFF;
	}

	private int[] getPaletteColors(int nImage, int nPal) {
		return nPal >= 0 && nPal < getPaletteCount(nImage) && palettes != null && nPal < palettes[nImage].length
				? palettes[nImage][nPal]
				: null;
	}

	private void setPalette(int nImage, int nPal) {
		if (_apnPal != null && nPal < _apnPal[nImage] && nPal >= 0) {
			currentPalettes[nImage] = nPal;
		}
	}

	private void ensureModuleArrays(int count) {
		if (_pModuleType == null) {
			_pModuleType = new byte[count];

			for (int i = 0; i < count; i++) {
				_pModuleType[i] = 0;
			}
		}
		if (_pModuleColor == null) {
			_pModuleColor = new int[count];
		}
	}

	public final void setRemapIndex(int index) {
		currentRemap = index;
	}

	public final int getAnimLength(int animIndex) {
		return _pAnimLength[animIndex] & 0xFF;
	}

	public final int getFrameModuleCount(int frame) {
		return (bsFlags & 0x800) != 0 ? _pFrameModCountShort[frame] : _pFrameModCountByte[frame] & 0xFF;
	}

	public final void measure(String str) {
		measureLines(str, null);
	}

	public final int getModuleWidth(int module) {
		return _pModuleWidth[module] & 0xFFFF;
	}

	public final int getModuleHeight(int module) {
		return _pModuleHeight[module] & 0xFFFF;
	}

	public final int getRectWidth(int nFrame) {
		return (bsFlags & 0x400) == 0 && (runtimeFlags & 4) == 0 ? _pFrameRectByte[(nFrame << 2) + 2] & 0xFF
				: _pFrameRectShort[(nFrame << 2) + 2] & 0xFFFF;
	}

	public final int getRectHeight(int nFrame) {
		return (bsFlags & 0x400) == 0 && (runtimeFlags & 4) == 0 ? _pFrameRectByte[(nFrame << 2) + 3] & 0xFF
				: _pFrameRectShort[(nFrame << 2) + 3] & 0xFFFF;
	}

	public final int getRectX(int nFrame) {
		return (bsFlags & 0x400) == 0 && (runtimeFlags & 4) == 0 ? _pFrameRectByte[nFrame << 2] : _pFrameRectShort[nFrame << 2];
	}

	public final int getRectY(int nFrame) {
		return (bsFlags & 0x400) == 0 && (runtimeFlags & 4) == 0 ? _pFrameRectByte[(nFrame << 2) + 1]
				: _pFrameRectShort[(nFrame << 2) + 1];
	}

	public final int getRectOverrideCount(int frame) {
		return _pRectStart != null ? _pRectStart[frame + 1] - _pRectStart[frame] : 0;
	}

	public final int getPaletteCount(int nImage) {
		return (bsFlags & 0x40000000) != 0 ? _apnPal[nImage] : nPalettes;
	}

	final void applyPaletteBlend(int nBlend) {
		GLLib.debugTrace();

		int blend = GLLib.clamp(0, 255, nBlend);
		if (blend != _nLastBlend) {
			int palA = nPalA;
			int palB = nPalB;
			int palR = nPalResult;
			boolean clone = isClone;

			GLLib.debugTrace();
			GLLib.debugTrace();
			GLLib.debugTrace();

			if (!clone) {
				GLLib.debugTrace();
			}

			boolean transparencySet = false;
			int[] palAArray = getPaletteColors(0, palA);
			int[] palRArray = getPaletteColors(0, palR);
			int colors = _anPalSize[0];

			if (!clone) {
				int[] palBArray = getPaletteColors(0, palB);

				GLLib.debugTrace();
				new StringBuilder("PaletteBlending: Palette array palA must be a valid palette with min size: ").append(colors);
				GLLib.debugTrace();
				new StringBuilder("PaletteBlending: Palette array palB must be a valid palette with min size: ").append(colors);
				GLLib.debugTrace();
				new StringBuilder("PaletteBlending: Palette array palR must be a valid palette with min size: ").append(colors);
				GLLib.debugTrace();

				transparencySet = false;
				while (--colors >= 0) {
					int colA = palAArray[colors];
					if ((0xFFFFFF & colA) == 16711935) {
						// set transparent pixel
						transparencySet = true;
						palRArray[colors] = 16711935;
						continue;
					}

					int colB = palBArray[colors];
					int redBlue = 0xFF00FF & colA;
					palRArray[colors] = redBlue + (((0xFF00FF & colB) - redBlue) * blend >> 8) & 0xFF00FF;
					int alphaGreen = colA >> 8 & 0xFF00FF;
					palRArray[colors] = ((colB >> 8 & 0xFF00FF) - alphaGreen) * blend + (alphaGreen << 8) & ~0xFF00FF | palRArray[colors];
					if ((palRArray[colors] & ~0xFFFFFF) != -16777216) {
						transparencySet = true;
					}
				}
			} else {
				int redBlue = (0xFF00FF & palB) * blend;
				int alphaGreen = (palB >> 8 & 0xFF00FF) * blend;
				int weightA = 256 - blend;

				while (--colors >= 0) {
					if ((palAArray[colors] & 0xFFFFFF) == 16711935) {
						// set transparent pixel
						transparencySet = true;
						palRArray[colors] = 16711935;
						continue;
					}
					palRArray[colors] = (palAArray[colors] & 0xFF00FF) * weightA + redBlue >> 8 & 0xFF00FF;
					palRArray[colors] |= (palAArray[colors] >> 8 & 0xFF00FF) * weightA + alphaGreen & ~0xFF00FF;
					if ((palRArray[colors] & ~0xFFFFFF) != -16777216) {
						transparencySet = true;
					}
				}
			}
			if (!transparencySet && hasAlphaPixels) {
			}

			_nLastBlend = blend;
		}
	}

	public final void setLineSpacing(int spacing) {
		lineSpacing = spacing;
	}

	public final int getAFrameFlags(int anim, int aframe, int transform) {
		int ret = _pAFlags[_pAnimStart[anim] + aframe] & 0xF;

		// Apply transformations
		if ((transform & 1) != 0) {
			ret = ret & ~7 | aMirrorX[ret & 7];
		}

		if ((transform & 2) != 0) {
			ret = ret & ~7 | aMirrorY[ret & 7];
		}

		return (transform & 4) != 0 ? ret & ~7 | aRotate[ret & 7] : ret;
	}

	final int createPalette(int palA, int palB, int blend, boolean bReplace, boolean patchRGB) {
		isClone = false;
		nPalA = palA;
		nPalB = palB;
		int n = nPalettes++;

		new StringBuilder("AllocateExtraPalette: invalid palette(").append(n).append(") passed");
		GLLib.debugTrace();

		GLLib.debugTrace();
		GLLib.debugTrace();
		int colors = _anPalSize[0];

		palettes[0][n] = new int[colors];
		nPalResult = n;
		applyPaletteBlend(blend);

		return nPalResult;
	}

	public final void setPaletteColor(int image, int nPalette, int nColorIndex, int color) {
		GLLib.debugTrace();

		GLLib.debugTrace();
		GLLib.debugTrace();

		GLLib.debugTrace();
		GLLib.debugTrace();

		GLLib.debugTrace();
		palettes[image][nPalette][nColorIndex] = color;
	}

	public final void getAFrameRectOverride(int anim, int aframe, int rectIndex, int[] rect, int transform, boolean bRemap) {
		int nAFrameIndex = _pAnimStart[anim] + aframe;

		int frame;
		if ((bsFlags & 0x200000) != 0) {
			frame = _pAFrameIdxShort[nAFrameIndex];
		} else {
			frame = _pAFrameIdxByte[nAFrameIndex] & 0xFF;
		}

		getFrameRectOverride((bsFlags & 0x200000) == 0 ? frame | (_pAFlags[nAFrameIndex] & 0xC0) << 2 : frame, rectIndex, rect,
				_pAFlags[nAFrameIndex] & 0xF ^ transform);
	}

	public final void getFrameRectOverride(int frame, int rectIndex, int[] rect, int transform) {
		if (_pRectStart != null && rect != null) {
			short first = _pRectStart[frame];
			int count = _pRectStart[frame + 1] - first;
			if (count > 0 && rectIndex < count) {
				int pos = first + rectIndex << 2;
				if ((bsFlags & 0x400) != 0) {
					if (_pRectShort != null) {
						rect[0] = _pRectShort[pos];
						rect[1] = _pRectShort[pos + 1];
						rect[2] = _pRectShort[pos + 2] & 0xFFFF;
						rect[3] = _pRectShort[pos + 3] & 0xFFFF;
					}
				} else if (_pRectByte != null) {
					rect[0] = _pRectByte[pos];
					rect[1] = _pRectByte[pos + 1];
					rect[2] = _pRectByte[pos + 2] & 0xFF;
					rect[3] = _pRectByte[pos + 3] & 0xFF;
				}
				if ((transform & 1) != 0) {
					rect[0] = -rect[0] - rect[2];
				}
				if ((transform & 2) != 0) {
					rect[1] = -rect[1] - rect[3];
				}
			} else {
				rect[0] = 0;
				rect[1] = 0;
				rect[2] = 0;
				rect[3] = 0;
			}
		}
	}

	public final void loadRemap(int remap, byte[] data) {
		int pos = 0;
		GLLib.debugTrace();
		if ((nExtraFlags & 0x20000) == 0) {
			if (remapsTable[remap] == null) {
				remapsTable[remap] = new short[nModuleCount];
				for (int i = 0; i < nModuleCount; i++) {
					remapsTable[remap][i & 0xFFFF] = (short) i;
				}
			}
			if (data != null) {
				// pairs of little endian shorts: module, replacement
				while (pos < data.length) {
					int fromLow = data[pos++] & 0xFF;
					int from = ((data[pos++] & 0xFF) << 8) + fromLow;
					int toLow = data[pos++] & 0xFF;
					int to = toLow + ((data[pos++] & 0xFF) << 8);
					remapsTable[remap][from & 0xFFFF] = (short) to;
				}
			}
		}
	}

	public final void paintFrame(Marker marker, int frame, float x, float y, int transform) {
		drawDepth++;
		int count = getFrameModuleCount(frame);
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				int fmodule = getFrameModule(frame, i);
				int flags = getFModuleFlags(fmodule);
				int module = getModuleIndex(fmodule);
				if ((bsFlags & 0x4000) != 0 && (runtimeFlags & 0x10) == 0) {
					currentPalettes[0] = _pFModulePal[fmodule] & 0xFF;
				}
				float offsetX = 0.0F;
				float offsetY = 0.0F;
				int width = 0;
				int height = 0;
				int target;
				if ((flags & 0x10) == 0 && currentRemap >= 0) {
					if ((nExtraFlags & 0x40000) != 0) {
						if ((nExtraFlags & 0x80000) != 0) {
							offsetX = remapsOffsetsShort[currentRemap][module << 1];
							offsetY = remapsOffsetsShort[currentRemap][(module << 1) + 1];
						} else {
							offsetX = remapsOffsetsBytes[currentRemap][module << 1];
							offsetY = remapsOffsetsBytes[currentRemap][(module << 1) + 1];
						}
					}
					target = remapsTable[currentRemap][module] & 0xFFFF;
				} else {
					target = module;
				}
				if ((flags & 0x10) == 0) {
					width = getModuleWidth(target);
					height = getModuleHeight(target);
				}
				float px = offsetX + _pFModuleOX[fmodule];
				float py = offsetY + _pFModuleOY[fmodule];
				int extentY;
				int extentX;
				if ((flags & 4) != 0) {
					extentY = width;
					extentX = height;
				} else {
					extentY = height;
					extentX = width;
				}
				if ((transform & 1) != 0) {
					flags = flags & ~7 | aMirrorX[flags & 7];
					px = -px - extentX;
				}
				if ((transform & 2) != 0) {
					flags = flags & ~7 | aMirrorY[flags & 7];
					py = -py - extentY;
				}
				if ((transform & 4) != 0) {
					flags = flags & ~7 | aRotate[flags & 7];
					if (!GLLib.isEffectActive(18) || GLLib.getRotation() % GLLib.rotationStep == 0) {
						float rotated = -py - extentY;
						py = px;
						px = rotated;
					}
				}
				if (GLLib.isEffectActive(18) && computeBoundsMode != 1) {
					if (GLLib.getRotation() % GLLib.rotationStep != 0) {
						GLLib.setPivotX((int) -px);
						GLLib.setPivotY((int) -py);
					}
					if (!GLLib.isScalePosition()) {
						int scaleX = GLLib.getScaleX();
						int scaleY = GLLib.getScaleY();
						px = px * scaleX / 100.0F;
						py = py * scaleY / 100.0F;
					}
				}
				float drawX = x + px;
				float drawY = y + py;
				if ((flags & 0x10) != 0) {
					paintFrame(marker, target, drawX, drawY, flags & 0xF);
				} else {
					paintModule(marker, module, drawX, drawY, flags & 0xF, width, height);
				}
			}
		}
		drawDepth--;
	}

	public final void paintModule(Marker marker, int module, float x, float y, int transform, int width, int height) {
		temp[0] = width;
		temp[1] = height;
		paintModuleSized(marker, module, x, y, transform, temp);
	}

	void paintModuleSized(Marker marker, int module, float x, float y, int transform, int[] size) {
		if (currentRemap >= 0) {
			module = remapsTable[currentRemap][module] & 0xFFFF;
		}
		int sizeW = size[0];
		int sizeH = size[1];
		float drawH = sizeW;
		float drawW = sizeH;
		if ((transform & 4) == 0) {
			float swap = drawH;
			drawH = drawW;
			drawW = swap;
		}
		if (computeBoundsMode == 1) {
			if (GLLib.isEffectActive(18) && GLLib.isScalePosition()) {
				int scaleX = GLLib.getScaleX();
				int scaleY = GLLib.getScaleY();
				x = scaleX * x / 100.0F;
				y = scaleY * y / 100.0F;
				drawW = drawW * scaleX / 100.0F;
				drawH = scaleY * drawH / 100.0F;
			}
			if (getModuleType(module) == 253) {
				x -= drawW / 2.0F;
				y -= drawH / 2.0F;
			}
			if (x < boundsLeft) {
				boundsLeft = (int) x;
			}
			if (y < boundsTop) {
				boundsTop = (int) y;
			}
			if (x + drawW > boundsRight) {
				boundsRight = (int) (drawW + x);
			}
			if (y + drawH > boundsBottom) {
				boundsBottom = (int) (y + drawH);
			}
		} else if (getModuleType(module) != 0 && marker != null) {
			if (GLLib.isEffectActive(18)) {
				int scaleX = GLLib.getScaleX();
				int scaleY = GLLib.getScaleY();
				drawW = drawW * scaleX / 100.0F;
				drawH = scaleY * drawH / 100.0F;
				if (GLLib.isScalePosition()) {
					y = scaleY * y / 100.0F;
					x = scaleX * x / 100.0F;
				}
			}
			int color;
			if (getModuleType(module) != 0 && _pModuleColor != null) {
				if (hasFlag(4194304) && isModuleOverride(module)) {
					byte palette = (byte) _pModuleColor[module];
					int colorIndex = _pModuleColor[module] >> 8 & 0xFF;
					color = getPaletteColor(currentPalettes[palette], colorIndex);
				} else {
					color = _pModuleColor[module];
				}
			} else {
				color = 0;
			}
			PaintState savedState;
			if (GLLib.isPaintFilterEnabled()) {
				savedState = GLLib.getCurrentPaintState();
				GLLib.setPaintState(GLLib.findPaintState(sourcePath.substring(sourcePath.lastIndexOf(47)), sourceIndex));
			} else {
				savedState = null;
			}
			GLLib.setColor(color);
			switch (getModuleType(module)) {
				case 247: {
					int offset = findExtraOffset(module);
					if (offset != -1) {
						int color1 = _pModuleExtra[offset] & 0xFFFF | _pModuleExtra[offset + 1] << 16 & ~0xFFFF;
						offset += 2;
						short direction = _pModuleExtra[offset];
						if ((transform & 1) != 0 && direction < 2) {
							int swap = color1;
							color1 = color;
							color = swap;
						}
						int color2;
						if ((transform & 2) != 0 && direction > 1) {
							color2 = color;
						} else {
							color2 = color1;
							color1 = color;
						}
						int gradient;
						if (direction == 0) {
							gradient = 4;
						} else if (direction == 1) {
							gradient = 8;
						} else if (direction == 2) {
							gradient = 16;
						} else {
							gradient = 32;
						}
						if ((transform & 4) != 0) {
							if (gradient == 4) {
								gradient = 16;
							} else if (gradient == 8) {
								gradient = 32;
							} else if (gradient == 16) {
								gradient = 8;
							} else if (gradient == 32) {
								gradient = 4;
							}
						}
						if (color1 >>> 24 == 255 && color2 >>> 24 == 255) {
							GLLib.fillGradientRect(x + 0.0F, y + 0.0F, drawW, drawH, color1, color2, gradient);
							break;
						}
						GLLib.fillGradientRectAlpha(x + 0.0F, y + 0.0F, drawW, drawH, color1, color2, gradient);
					}
					break;
				}
				case 248: {
					float x2 = x + drawW;
					float y2 = y + drawH;
					if ((transform & 1) == 0) {
						float swap = x2;
						x2 = x;
						x = swap;
					}
					if ((transform & 2) == 0) {
						float swap = y2;
						y2 = y;
						y = swap;
					}
					if ((transform & 4) == 0) {
						float swap = x;
						x = x2;
						x2 = swap;
					}
					GLLib.drawLine(x, y2, x2, y);
					break;
				}
				case 249:
				case 250: {
					int offset = findExtraOffset(module);
					if (offset != -1) {
						float ax = _pModuleExtra[offset];
						float ay = _pModuleExtra[offset + 1];
						float bx = _pModuleExtra[offset + 2];
						offset += 3;
						float by = _pModuleExtra[offset];
						if (GLLib.isEffectActive(18)) {
							int scaleX = GLLib.getScaleX();
							int scaleY = GLLib.getScaleY();
							ax = ax * scaleX / 100.0F;
							ay = scaleY * ay / 100.0F;
							bx = scaleX * bx / 100.0F;
							by = scaleY * by / 100.0F;
						}
						float originX;
						if ((transform & 1) != 0) {
							ax = -ax;
							bx = -bx;
							originX = x + (GLLib.abs(ax) > GLLib.abs(bx) ? GLLib.abs(ax) : GLLib.abs(bx));
						} else {
							originX = x;
						}
						float originY;
						if ((transform & 2) != 0) {
							ay = -ay;
							by = -by;
							originY = y + (GLLib.abs(ay) > GLLib.abs(by) ? GLLib.abs(ay) : GLLib.abs(by));
						} else {
							originY = y;
						}
						float drawY;
						float p1x;
						float p1y;
						float p2x;
						float p2y;
						if ((transform & 4) != 0) {
							float span = GLLib.abs(ay) > GLLib.abs(by) ? GLLib.abs(ay) : GLLib.abs(by);
							drawY = y + (originX - x);
							originX = x - (originY - y) + span;
							p1x = -ay;
							p2x = -by;
							p1y = ax;
							p2y = bx;
						} else {
							p1x = ax;
							drawY = originY;
							p2x = bx;
							p1y = ay;
							p2y = by;
						}
						if (getModuleType(module) == 250) {
							GLLib.drawLine(originX, drawY, originX + p1x, drawY + p1y);
							GLLib.drawLine(p1x + originX, drawY + p1y, originX + p2x, drawY + p2y);
							GLLib.drawLine(originX, drawY, originX + p2x, drawY + p2y);
							break;
						}
						GLLib.fillTriangle(originX, drawY, originX + p1x, p1y + drawY, p2x + originX, p2y + drawY);
					}
					break;
				}
				case 251:
				case 252: {
					int offset = findExtraOffset(module);
					if (offset != -1) {
						int startAngle = _pModuleExtra[offset];
						offset++;
						int arcAngle = _pModuleExtra[offset];
						if ((transform & 1) != 0) {
							startAngle = 90 - startAngle;
						}
						if ((transform & 2) != 0) {
							startAngle = -startAngle;
							arcAngle = -arcAngle;
						}
						if ((transform & 4) != 0) {
							startAngle -= 90;
						}
						if (getModuleType(module) == 252) {
							GLLib.fillArc(x, y, drawW, drawH, startAngle, arcAngle);
							break;
						}
						GLLib.drawArc(x, y, drawW, drawH, startAngle, arcAngle);
					}
					break;
				}
				case 254:
					if (((~0xFFFFFF & color) == -16777216 || (~0xFFFFFF & color) == 0) && GLLib.isEffectActive(12)) {
						GLLib.setColorWithAlpha(color | GLLib.getEffectParam(12, 1) << 24);
					}
					GLLib.fillRect(x, y, drawW, drawH);
					break;
				case 255: {
					float rectW = drawW - 1.0F;
					float rectH = drawH - 1.0F;
					if (GLLib.isEffectActive(12)) {
						GLLib.setColorWithAlpha(color & 0xFFFFFF | GLLib.getEffectParam(12, 1) << 24);
					}
					GLLib.drawRect(x, y, rectW, rectH);
					break;
				}
				default:
					break;
			}
			if (GLLib.isPaintFilterEnabled() && savedState != null) {
				GLLib.setPaintState(savedState);
			}
		} else if ((bsFlags & 0x20000000) == 0) {
			GLLib.debugTrace();
		} else {
			float regionH;
			if ((transform & 4) != 0) {
				regionH = drawW;
				drawW = drawH;
			} else {
				regionH = drawH;
			}
			if (clipCulling) {
				int clipX = GLLib.getClipX();
				int clipY = GLLib.getClipY();
				int clipW = GLLib.getClipWidth();
				int clipH = GLLib.getClipHeight();
				float screenY;
				float screenH;
				float screenX;
				float screenW;
				if (GLLib.isEffectActive(18)) {
					int scaleX = GLLib.getScaleX();
					int scaleY = GLLib.getScaleY();
					screenW = scaleX * drawW / 100.0F;
					screenH = scaleY * regionH / 100.0F;
					if (GLLib.isScalePosition()) {
						screenX = scaleX * x / 100.0F;
						screenY = scaleY * y / 100.0F;
					} else {
						screenY = y;
						screenX = x;
					}
					int rotation = GLLib.getRotation();
					if (rotation % GLLib.rotationStep != 0) {
						GLLib.rotateSize(rotation, (int) screenW, (int) screenH, temp);
						screenW = temp[0];
						screenH = temp[1];
					}
				} else {
					screenH = regionH;
					screenW = drawW;
					screenY = y;
					screenX = x;
				}
				// skip modules outside the clip
				if (!(!(screenW + screenX < clipX) && !(screenH + screenY < clipY) && !(screenX >= clipX + clipW)
						&& !(screenY >= clipY + clipH))) {
					return;
				}
			}
			int srcX = getModuleX(module);
			int srcY = getModuleY(module);
			int image = getModuleImage(module);
			int palette = currentPalettes[image];
			int textureIndex = hasFlag(8388608) ? 0 : image;
			GLLib.drawRegion(aPageTextures[palette][textureIndex], srcX, srcY, (int) drawW, (int) regionH,
					aTransformToMidp[transform & 7], x, y, 20);
		}
	}

	public final void paintAFrame(Marker marker, int anim, int aframe, int x, int y, int transform) {
		int index = _pAnimStart[anim] + aframe;
		int frame;
		if ((bsFlags & 0x200000) != 0) {
			frame = _pAFrameIdxShort[index];
		} else {
			frame = _pAFrameIdxByte[index] & 0xFF;
		}
		int target = (bsFlags & 0x200000) == 0 ? frame | (_pAFlags[index] & 0xC0) << 2 : frame;
		int offsetX = getAFrameX(index);
		int offsetY = getAFrameY(index);
		int flags = _pAFlags[index] & 0xF;
		if ((transform & 1) != 0) {
			flags = aMirrorX[flags & 7] | flags & ~7;
			offsetX = -offsetX;
		}
		if ((transform & 2) != 0) {
			flags = aMirrorY[flags & 7] | flags & ~7;
			offsetY = -offsetY;
		}
		if ((transform & 4) != 0) {
			flags = aRotate[flags & 7] | flags & ~7;
			if (!GLLib.isEffectActive(18) || GLLib.getRotation() % GLLib.rotationStep == 0) {
				int swap = offsetX;
				offsetX = -offsetY;
				offsetY = swap;
			}
		}
		if (GLLib.isEffectActive(18) && !GLLib.isScalePosition()) {
			int scaleX = GLLib.getScaleX();
			int scaleY = GLLib.getScaleY();
			offsetX = offsetX * scaleX / 100;
			offsetY = offsetY * scaleY / 100;
		}
		paintFrame(marker, target, offsetX + x, offsetY + y, flags);
	}

	public final void paintAFrameScaled(Marker marker, int anim, int aframe, int x, int y, int transform, int scale) {
		GLLib.pushEffect(18);
		GLLib.setEffectScale(scale);
		paintAFrame(marker, anim, aframe, x, y, transform);
		GLLib.popEffect(18);
	}

	public final void paintFrameScaled(Marker marker, int frame, int x, int y, int transform, int scale) {
		GLLib.pushEffect(18);
		GLLib.setEffectScale(scale);
		paintFrame(marker, frame, x, y, transform);
		GLLib.popEffect(18);
	}

	public final void drawStringScaled(Marker marker, String text, int x, int y, int anchor, int scale) {
		GLLib.pushEffect(18);
		GLLib.setEffectScale(scale);
		textScale = scale * 256 / 100;
		drawTextLine(marker, text, x, y, anchor, true);
		GLLib.popEffect(18);
		textScale = -1;
	}

	public final void drawPage(Marker marker, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
		short total = lines[0];
		if (lineCount == -1) {
			lineCount = total;
		}
		if (firstLine + lineCount > total) {
			lineCount = total - firstLine;
		}
		int height = getLineHeight(lines, firstLine);
		for (int i = firstLine + 1; i < firstLine + lineCount; i++) {
			height += getLineHeight(lines, i) + getLineGap();
		}
		if ((anchor & 0x20) != 0) {
			y -= height;
		} else if ((anchor & 2) != 0) {
			y -= height >> 1;
		}
		savedPalette = currentPalettes[0];
		boolean savedBold = bold;
		boolean savedUnderline = underline;
		int clipTop = GLLib.getClipY();
		int clipBottom = clipTop + GLLib.getClipHeight();
		for (int line = firstLine; line < firstLine + lineCount; line++) {
			drawEnd = (drawStart = getLineStart(lines, line)) + getLineLength(lines, line);
			if (drawStart < text.length() && text.charAt(drawStart) == '\n') {
				drawStart++;
			}
			y += line == firstLine ? getLineHeight(lines, line) - lineAscent : getLineGap() + getLineHeight(lines, line);
			if (y >= clipTop) {
				if (y > clipBottom) {
					break;
				}
				int lineX;
				if ((anchor & 0x2B) != 0) {
					if (textScale >= 0) {
						if ((anchor & 8) != 0) {
							lineX = x - (getLineWidth(lines, line) * textScale >> 8);
						} else if ((anchor & 1) != 0) {
							lineX = x - (getLineWidth(lines, line) * textScale >> 9);
						} else {
							lineX = x;
						}
					} else if ((anchor & 8) != 0) {
						lineX = x - getLineWidth(lines, line);
					} else if ((anchor & 1) != 0) {
						lineX = x - (getLineWidth(lines, line) >> 1);
					} else {
						lineX = x;
					}
				} else {
					lineX = x;
				}
				// style word: palette in the low 12 bits, bold and underline flags above
				short style = lines[line * 5 + 5];
				bold = (style & 0x1000) != 0;
				underline = (style & 0x2000) != 0;
				setPaletteIndex(style & 0xFFF);
				drawTextLine(marker, text, lineX, y, 0, false);
			}
		}
		drawStart = -1;
		drawEnd = -1;
		drawLimit = -1;
		currentPalettes[0] = savedPalette;
		bold = savedBold;
		underline = savedUnderline;
	}

	public final void getFrameRect(int[] rect, int frame, int x, int y, int transform) {
		computeFrameBounds(rect, frame, x, y, transform, true);
	}

	public final void getAFrameRect(int[] rect, int anim, int aframe, int x, int y, int transform) {
		int flags = getAFrameFlags(anim, aframe, transform);
		int frame = getFrameIdAt(anim, aframe);
		int offsetX = getAFrameOffsetX(anim, aframe);
		int offsetY = getAFrameOffsetY(anim, aframe);
		if ((transform & 1) != 0) {
			offsetX = -offsetX;
		}
		if ((transform & 2) != 0) {
			offsetY = -offsetY;
		}
		int rectX;
		int rectY;
		if ((transform & 4) != 0) {
			rectX = -offsetY;
			rectY = offsetX;
		} else {
			rectX = offsetX;
			rectY = offsetY;
		}
		computeFrameBounds(rect, frame, rectX + 0, rectY + 0, flags, false);
	}

	public final int countPoints(int frame, int module) {
		int nCount = 0;
		int count = getFrameModuleCount(frame);
		for (int i = 0; i < count; i++) {
			int nModuleID = getModuleIndexAt(frame, i);
			if ((getFrameFlags(frame, i) & 0x10) == 0 && getModuleType(nModuleID) == 253 && (module == -1 || module == nModuleID)) {
				nCount++;
			}
		}
		return nCount;
	}

	public final int getCurrentPalette() {
		return currentPalettes[0];
	}

	public final int[] collectPoints(int frame, int module, int[] points) {
		int pos = 0;
		int nCount = countPoints(frame, module);

		if (nCount > 0) {
			int size = nCount << 1;
			if (points == null || points.length < size) {
				points = new int[size];
			}

			int count = getFrameModuleCount(frame);
			for (int i = 0; i < count; i++) {
				int nModuleID = getModuleIndexAt(frame, i);
				if ((getFrameFlags(frame, i) & 0x10) == 0 && getModuleType(nModuleID) == 253
						&& (module == -1 || module == nModuleID)) {
					points[pos] = getFModuleOffsetX(frame, i);
					points[pos + 1] = getFModuleOffsetY(frame, i);
					pos += 2;
				}
			}
		} else {
			points = null;
		}

		return points;
	}

	public final short[] layoutText(String text, int w, int rmin) {
		if (lineBuffer == null) {
			lineBuffer = new short[6000];
		}

		int cchStr = text.length();
		short nWidth = 0;
		short lineStart = 0;
		short pos = 1;
		int nLineHeight = lineAscent;
		int lastBreak = 0;
		boolean breakBold = bold;
		boolean breakUnderline = underline;
		int breakPalette = currentPalettes[0];
		boolean hasBreak = false;
		short wordWidth = 0;
		boolean curBold = bold;
		boolean curUnderline = underline;
		int palette = currentPalettes[0];
		GLLib.debugTrace();

		// line style: palette in the low 12 bits, bold and underline flags above
		int flags = palette & 0xFFF | (curBold ? 4096 : 0) | (curUnderline ? 8192 : 0);

		int i = 0;
		while (i < cchStr) {
			char ch = text.charAt(i);
			int width = getCharWidth(getCharIndex(ch));
			getCharIndex(ch);
			int ascent = getLineAscent();
			if (nLineHeight >= ascent) {
				ascent = nLineHeight;
			}
			int cursor;
			int nextBreak;
			step: {
				if (ch != ' ' && ch != separatorChar) {
					if (ch == '\\') {
						int codeIndex = i + 1;
						char code = text.charAt(codeIndex);

						if (code == '^') {
							curBold = !curBold;
						} else if (code == '_') {
							curUnderline = !curUnderline;
						} else {
							int newPalette = (code & 0xFF) - 48;
							if (newPalette < nPalettes) {
								palette = newPalette;
							}
						}
						nLineHeight = ascent;
						nextBreak = lastBreak;
						cursor = codeIndex;
					} else if (ch == '\n') {
						lineBuffer[pos++] = lineStart;
						lineBuffer[pos++] = (short) (i - lineStart);
						lineBuffer[pos++] = nWidth;
						lineBuffer[pos++] = (short) ascent;
						nLineHeight = lineAscent;
						lineBuffer[pos++] = (short) flags;
						GLLib.debugTrace();
						flags = (curUnderline ? 8192 : 0) | (palette & 0xFFF | (curBold ? 4096 : 0));
						lineStart = (short) (i + 1);
						nWidth = 0;
						nextBreak = lastBreak;
						cursor = i;
						hasBreak = false;
					} else {
						if (ch < ' ') {
							if (ch == '\u0001' || ch != '\u0002') {
								nextBreak = lastBreak;
								cursor = i;
								nLineHeight = ascent;
								break step;
							}
							ch = text.charAt(i);
						}
						int advance;
						if (ch == ' ') {
							advance = getSpaceAdvance();
						} else {
							advance = getCharSpacing() + width;
						}
						if (curBold) {
							advance++;
						}
						wordWidth = (short) (advance + wordWidth);
						nWidth = (short) (advance + nWidth);
						if (nWidth > w) {
							// break inside the word when no space was seen on this line
							boolean forced = !hasBreak;
							int extra = 0;
							short breakWidth;
							if (forced) {
								breakWidth = (short) (nWidth - advance);
								nextBreak = 0;
								cursor = i - 1;
								wordWidth = 0;
								extra = 1;
							} else {
								breakWidth = (short) (nWidth - getSpaceAdvance());
								nextBreak = lastBreak;
								cursor = lastBreak;
							}
							lineBuffer[pos++] = lineStart;
							lineBuffer[pos++] = (short) (extra + (cursor - lineStart));
							lineBuffer[pos++] = (short) (breakWidth - wordWidth);
							lineBuffer[pos++] = (short) ascent;
							if (forced) {
								wordWidth = 0;
							} else {
								palette = breakPalette;
								curUnderline = breakUnderline;
								curBold = breakBold;
							}
							lineBuffer[pos++] = (short) flags;
							GLLib.debugTrace();
							flags = (curUnderline ? 8192 : 0) | (palette & 0xFFF | (curBold ? 4096 : 0));
							lineStart = (short) (cursor + 1);
							nLineHeight = lineAscent;
							nWidth = 0;
							breakUnderline = curUnderline;
							breakBold = curBold;
							breakPalette = palette;
							hasBreak = false;
						} else {
							nextBreak = lastBreak;
							cursor = i;
							nLineHeight = ascent;
						}
					}
				} else {
					if (ch == ' ') {
						nWidth = (short) (getSpaceAdvance() + nWidth);
					}
					short breakAt = (short) i;
					wordWidth = 0;
					if (nWidth > w) {
						if (text.charAt(breakAt) == ' ') {
							nWidth -= getSpaceAdvance();
						}
						lineBuffer[pos++] = lineStart;
						lineBuffer[pos++] = (short) (breakAt - lineStart);
						lineBuffer[pos++] = nWidth;
						lineBuffer[pos++] = (short) ascent;
						lineBuffer[pos++] = (short) flags;
						GLLib.debugTrace();
						flags = (curUnderline ? 8192 : 0) | (palette & 0xFFF | (curBold ? 4096 : 0));
						lineStart = (short) (breakAt - lineStart + 1 + lineStart);
						nLineHeight = lineAscent;
						nWidth = 0;
						breakUnderline = curUnderline;
						breakBold = curBold;
						breakPalette = palette;
						nextBreak = breakAt;
						hasBreak = false;
						cursor = i;
					} else {
						breakPalette = palette;
						breakUnderline = curUnderline;
						breakBold = curBold;
						nextBreak = breakAt;
						hasBreak = true;
						cursor = i;
						nLineHeight = ascent;
					}
				}
			}
			i = cursor + 1;
			lastBreak = nextBreak;
		}

		lineBuffer[pos++] = lineStart;
		lineBuffer[pos++] = (short) (text.length() - lineStart);
		lineBuffer[pos++] = nWidth;
		lineBuffer[pos++] = (short) nLineHeight;
		lineBuffer[pos++] = (short) flags;
		lineBuffer[0] = (short) (pos / 5);
		return lineBuffer;
	}

	public final int getTextHeight(int nLines) {
		return getLineAscent() * nLines + getLineGap() * (nLines - 1);
	}

	public final void setPaletteIndex(int nPal) {
		for (int i = 0; i < nImages; i++) {
			setPalette(i, nPal);
		}
	}

	public final void releaseTextures() {
		if (aPageTextures != null) {
			for (int i = 0; i < aPageTextures.length; i++) {
				if (aPageTextures[i] != null) {
					for (int j = 0; j < aPageTextures[i].length; j++) {
						if (aPageTextures[i][j] != null) {
							aPageTextures[i][j].release();
							aPageTextures[i][j] = null;
						}
					}
				}
			}
		}

		_pMY = null;
		_pMX = null;
		_pModuleWidth = null;
		_pModuleHeight = null;
		_pFModuleIdxShort = null;
		_pFModuleIdxByte = null;
		_pFrameModCountShort = null;
		_pFrameModCountByte = null;
		_pAFrameIdxShort = null;
		_pAFrameIdxByte = null;
		_pAnimLength = null;
		_pFrameFmStart = null;
		_pFrameRectByte = null;
		_pFrameRectShort = null;
		_pFrameExtraByte = null;
		_pFrameExtraShort = null;
		_pRectByte = null;
		_pRectShort = null;
		_pRectStart = null;
		_pAnimStart = null;
		remapsTable = null;
		remapsOffsetsBytes = null;
		remapsOffsetsShort = null;
		palettes = null;
	}

	public final void markLoaded(int nTableID) {
		nState = 2;
	}

	public final void clearTemp() {
		if ((bsFlags & 0x20000000) != 0) {
			pngPalette = null;
		}

		pngPalette = null;

		if (!hasFlag(4194304)) {
			palettes = null;
		}

		paletteMask = null;
		paletteShift = null;
		imageData = null;
	}

	public final int getImageCount() {
		return nImages;
	}

	public final int getAnimCount() {
		return _pAnimLength == null ? 0 : _pAnimLength.length;
	}

	public final int getFrameIndexCount() {
		int nRes = 0;
		if ((bsFlags & 0x800) != 0) {
			if (_pFrameModCountShort != null) {
				nRes = _pFrameModCountShort.length;
			}
		} else if (_pFrameModCountByte != null) {
			nRes = _pFrameModCountByte.length;
		}

		return nRes;
	}

	public final int getFirstPaletteCount() {
		return getPaletteCount(0);
	}

	final int getLastBlend() {
		return _nLastBlend;
	}

	public final int[] getCharMap() {
		return charMap;
	}

	public final void computeMetrics() {
		baseOffsetY = -getFModuleOffsetY(0, 0);
		lineAscent = getFModuleOffsetY(0, 1) + baseOffsetY;
		lineSpacing = getFModuleOffsetY(0, 2) - getFModuleOffsetY(0, 1);
		spaceWidth = getFModuleOffsetX(getCharIndex(32), 0);
	}

	public final int getLineGap() {
		return textScale >= 0 ? lineSpacing * textScale >> 8 : lineSpacing;
	}

	public final void drawWithState(Marker marker, int frame, int x, int y, int transform, int scale) {
		GLLib.pushEffect(18);
		GLLib.setEffectScale(scale);
		paintFrame(marker, frame, x, y, transform);
		GLLib.popEffect(18);
	}

	public final void getStoredFrameRect(int[] rect, int frame, int x, int y, int transform) {
		computeFrameBounds(rect, frame, x, y, transform, false);
	}

	public final int getAFrameTime(int anim, int aframe) {
		return _pAFrameTime[_pAnimStart[anim] + aframe] & 0xFF;
	}

	public final void loadCharMap(int[] map) {
		int nMapLen = map.length;

		charMapSize = (short) map[0];
		charMapIndex = new int[charMapSize + 1];

		int total = charMapSize << 1;
		for (int i = 0; i < charMapSize; i++) {
			charMapIndex[i] = i << 1;
		}

		// extra entries per bucket shift the following buckets
		for (int k = total + 1; k < nMapLen;) {
			int bucket = map[k++];
			int extraCount = map[k++];
			int step = extraCount << 1;
			total += step;
			for (int i = bucket + 1; i < charMapIndex.length; i++) {
				charMapIndex[i] += step;
			}
			k += step;
		}

		charMapIndex[charMapIndex.length - 1] = total;

		charMap = new int[total];

		int k = 1;
		for (int i = 0; i < charMapSize; i++) {
			int ind = charMapIndex[i];

			charMap[ind] = map[k++];
			charMap[ind + 1] = map[k++];
		}

		while (k < map.length) {
			int bucket = map[k++];
			int ind = charMapIndex[bucket];
			int cnt = map[k++];

			for (int i = 1; i <= cnt; i++) {
				charMap[(i << 1) + ind] = map[k++];
				charMap[(i << 1) + ind + 1] = map[k++];
			}
		}

		computeMetrics();
	}

	public final int getAFrameOffsetX(int anim, int aframe) {
		return getAFrameX(_pAnimStart[anim] + aframe);
	}

	public final void setAutoFree(boolean on) {
		autoFree = on;
	}

	public final int getAFrameOffsetY(int anim, int aframe) {
		return getAFrameY(_pAnimStart[anim] + aframe);
	}

	public final void load(byte[] pData, int nDecryptSize) {
		try {
			int i = 0;
			if (pData == null) {
				GLLib.debugTrace();
			} else {
				sourcePath = GLLib.getCurrentResourcePath();
				sourceIndex = GLLib.getCurrentResourceIndex();

				OrderedDataInput od = new OrderedDataInput(new ByteArrayInputStream(pData));
				od.order = 1;

				od.skipBytes(0);

				short bsVer = od.readShort();

				new StringBuilder("ASprite.Load.Invalid BSprite version !  GLLib supports only (0x")
						.append(Integer.toHexString(1503)).append(")    this sprite version (0x")
						.append(Integer.toHexString(bsVer)).append(")");
				GLLib.debugTrace();

				bsFlags = od.readInt();

				if ((bsFlags & 0x400000) != 0) {
					nExtraFlags = od.readInt();
				}

				readModules(od);

				readFrameModules(od);

				readFrames(od);

				readAnimFrames(od);

				readAnims(od);

				if (nModuleCount > 0) {
					if ((bsFlags & 0x20000000) != 0) {
						readPngImages(od);
					}

					if ((bsFlags & 0x400000) != 0 && (nExtraFlags & 0x100000) != 0) {
						readPalettes(od, 16777215);
					}

					if ((bsFlags & 0x400000) != 0 && hasFlag(8388608)) {
						readImageAtlas(od, 16777215);
					}

					if (_apnPal != null) {
						allocPaletteIndexes(_apnPal.length);
					} else {
						allocPaletteIndexes(1);
					}

					currentRemap = -1;

					if ((nExtraFlags & 0x20000) != 0) {
						readRemaps(od);
					} else {
						remapsTable = new short[16][];
					}

					if ((bsFlags & 0x1000) != 0) {
						// frame rects were not exported: compute them
						int nFrames = getFrameIndexCount();
						if (nFrames > 0) {
							if ((bsFlags & 0x400) == 0 && (runtimeFlags & 4) == 0) {
								_pFrameRectByte = new byte[nFrames << 2];

								int j = 0;
								while (i < nFrames) {
									getFrameRect(temp, i, 0, 0, 0);

									_pFrameRectByte[j++] = (byte) temp[0];
									_pFrameRectByte[j++] = (byte) temp[1];
									_pFrameRectByte[j++] = (byte) (temp[2] - temp[0]);
									_pFrameRectByte[j++] = (byte) (temp[3] - temp[1]);
									i++;
								}
							} else {
								_pFrameRectShort = new short[nFrames << 2];

								int j = 0;
								while (i < nFrames) {
									getFrameRect(temp, i, 0, 0, 0);

									_pFrameRectShort[j++] = (short) temp[0];
									_pFrameRectShort[j++] = (short) temp[1];
									_pFrameRectShort[j++] = (short) (temp[2] - temp[0]);
									_pFrameRectShort[j++] = (short) (temp[3] - temp[1]);
									i++;
								}
							}
						}
					} else if ((runtimeFlags & 4) != 0) {
						GLLib.log("SetForceShortFrameRC: You need to enable sprite_alwaysBsSkipFrameRc or export the sprite with BS_SKIP_FRAME_RC sprite flag to use this functionality!");
						runtimeFlags &= ~4;
					}
				}
			}
		} catch (Exception exception) {
			new StringBuilder("Asprite.Load. error while loading sprite : ").append(exception);
			GLLib.debugTrace();
		}
	}

	public final int getModuleIndexAt(int frame, int fmodule) {
		return getModuleIndex(getFrameModule(frame, fmodule));
	}

	public final int getFModuleOffsetX(int frame, int fmodule) {
		return _pFModuleOX[_pFrameFmStart[frame] + fmodule];
	}

	public final int getFModuleOffsetY(int frame, int fmodule) {
		return _pFModuleOY[_pFrameFmStart[frame] + fmodule];
	}

	public final int getFrameIdAt(int anim, int aframe) {
		int nAFrameIdx = _pAnimStart[anim] + aframe;
		int frame;

		if ((bsFlags & 0x200000) != 0) {
			frame = _pAFrameIdxShort[nAFrameIdx];
		} else {
			frame = _pAFrameIdxByte[nAFrameIdx] & 0xFF;
		}

		return (bsFlags & 0x200000) == 0 ? frame | (_pAFlags[nAFrameIdx] & 0xC0) << 2 : frame;
	}

	public final int getPaletteColor(int palette, int nColorIndex) {
		return getPaletteColors(0, palette)[nColorIndex];
	}

	public final int getPaletteSize(int image, int nPalette) {
		new StringBuilder("Palette_GetSize: Error: palette ID is negative!").append(nPalette);
		GLLib.debugTrace();
		new StringBuilder("Palette_GetSize: Error: palette ID is greater than available palettes!").append(nPalette);
		GLLib.debugTrace();

		GLLib.debugTrace();

		new StringBuilder("Palette_GetSize: Palette[").append(nPalette).append("] for image #").append(image).append(" is null!!");
		GLLib.debugTrace();

		return palettes[image][nPalette].length;
	}

	public final void reloadTexture(int palIndex, int image) {
		if ((nExtraFlags & 0x100000) != 0) {
			int nOldPaletteIndex = currentPalettes[image];

			GLTexture tex = aPageTextures[palIndex][image];
			if (tex != null) {
				tex.deleteTexture(false);
				aPageTextures[palIndex][image] = null;
			}

			short nWidth;
			if (_pImageSize == null) {
				nWidth = 0;
			} else {
				nWidth = _pImageSize[image << 1];
			}
			short nHeight;
			if (_pImageSize == null) {
				nHeight = 0;
			} else {
				nHeight = _pImageSize[(image << 1) + 1];
			}

			setPalette(image, palIndex);

			byte[] data;
			if (imageDataArray != null) {
				data = imageDataArray[image];
			} else {
				data = imageData;
			}

			if (data != null && decodePixels(image, data, 0, 0, 0, nWidth, nHeight, 0, true)) {
				if (GLLib.isFillEdgesEnabled()) {
					fillEdges(tempIntBuffer, nWidth, nHeight, 1);
				}

				aPageTextures[palIndex][image] = GLTexture.create(tempIntBuffer, nWidth, nHeight);
			}

			// Restore old palette
			setPalette(image, nOldPaletteIndex);
		}
	}
}
