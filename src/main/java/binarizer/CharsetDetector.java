package binarizer;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.DecodeHintType;

/**
 * Guesses a charset name for raw bytes; a CHARACTER_SET hint wins over any guessing.
 */
public final class CharsetDetector {

	  /**
	   * Read once, when the class loads.
	   */
	  private static final String DEFAULT_ENCODING = Charset.defaultCharset().name();
	  private static final boolean isJapaneseCharset =
	    "SJIS".equalsIgnoreCase(DEFAULT_ENCODING) || "EUC_JP".equalsIgnoreCase(DEFAULT_ENCODING);


	  public static String guessCharset(byte[] bytes, Map<DecodeHintType,?> hints) {
	    if (hints != null && hints.containsKey(DecodeHintType.CHARACTER_SET)) {
	      return hints.get(DecodeHintType.CHARACTER_SET).toString();
	    }

	    int length = bytes.length;
	    boolean canBeLatin1 = true;

	    boolean canBeShiftJIS = true;

	    boolean canBeUTF8 = true;

	    int utf8BytesLeft = 0;

	    // Shift_JIS trail bytes still expected
	    int maybeDoubleByteCount = 0;

	    int maybeSingleByteKatakanaCount = 0;

	    int utf2BytesChars = 0;
	    int utf3BytesChars = 0;
	    int utf4BytesChars = 0;
	    boolean sawUTF8Start = false;

	    // Latin-1 bytes from 0xA0 to 0xBF, or the multiplication and division signs
	    int upperLatin1Count = 0;

	    int maxConsecutiveCJKChars = 0;
	    int consecutiveCJKChars = 0;
	    int maxConsecutiveKatakana = 0;
	    int consecutiveKatakana = 0;

	    // The signed bytes are 0xEF 0xBB 0xBF. The check needs more than three bytes, so an array
	    // holding only the mark is not flagged by it.
	    if(bytes.length > 3 && (bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65 ))
	    {
	        // UTF-8 byte order mark
	    	sawUTF8Start = true;
	    }


	    // Stops early once all three encodings are ruled out.
	    for (int i = 0;
	         i < length && (canBeLatin1 || canBeShiftJIS || canBeUTF8);
	         i++) {

	      int value = bytes[i] & 0xFF;

	      // UTF-8 stuff
	      if (canBeUTF8) {
	        if (utf8BytesLeft > 0) {
	          // A continuation byte only needs its high bit set here.
	          if ((value & 0x80) == 0) {
	        	  canBeUTF8 = false;
	          } else {
	            utf8BytesLeft--;
	          }
	        } else if ((value & 0x80) != 0) {
	          // A lead byte of 10xxxxxx is invalid. utf8BytesLeft becomes 1, 2 or 3 for leads 110,
	          // 1110 or 11110; 11111 rules UTF-8 out.
	          if ((value & 0x40) == 0) {
	        	  canBeUTF8 = false;
	          } else {
	            utf8BytesLeft++;

	            if ((value & 0x20) == 0) {
	              // up to two bytes:b110xxxxx
	            	sawUTF8Start = true;
	            	utf2BytesChars++;
	            } else {
	              utf8BytesLeft++;
	              if ((value & 0x10) == 0) {
	                // 3 bytes
	            	sawUTF8Start = true;
	                utf3BytesChars++;
	              } else {
	                utf8BytesLeft++;
	                if ((value & 0x08) == 0) {
	                  // 4 bytes
	                  sawUTF8Start = true;
	                  utf4BytesChars++;
	                } else {
	                	canBeUTF8 = false;
	                }
	              }
	            }
	          }
	        }
	      }

	      // ISO-8859-1 stuff
	      if (canBeLatin1) {
	        // Bytes 0x80-0x9F rule out Latin-1.
	        if (value > 0x7F && value < 0xA0) {
	        	canBeLatin1 = false;
	        } else if (value > 0x9F &&
	                   (value < 0xC0 || value == 0xD7 || value == 0xF7)) {

	          upperLatin1Count++;
	        }
	      }

	      // Shift_JIS stuff
	      if (canBeShiftJIS) {
	        if (maybeDoubleByteCount > 0) {
	          // A trail byte must be 0x40-0xFC and not 0x7F.
	          if (value < 0x40 || value == 0x7F || value > 0xFC) {
	        	  canBeShiftJIS = false;
	          } else {
	            maybeDoubleByteCount--;
	          }
	        } else if (value == 0x80 || value == 0xA0 || value > 0xEF) {
	        	canBeShiftJIS = false;
	        } else if (value > 0xA0 && value < 0xE0) {
	          maybeSingleByteKatakanaCount++;
	          consecutiveKatakana++;
	          if (consecutiveKatakana > maxConsecutiveKatakana) {
	            maxConsecutiveKatakana = consecutiveKatakana;
	          }
	          consecutiveCJKChars = 0;
	        } else if (value > 0x7F) {
	          maybeDoubleByteCount++;
	          consecutiveCJKChars++;
	          if (consecutiveCJKChars > maxConsecutiveCJKChars) {
	            maxConsecutiveCJKChars = consecutiveCJKChars;
	          }
	          consecutiveKatakana = 0;
	        } else {
	          consecutiveCJKChars = 0;
	          consecutiveKatakana = 0;
	        }
	      }
	    }


	    // A sequence cut off at the end rules the encoding out.
	    if (canBeUTF8 && utf8BytesLeft > 0) {
	    	canBeUTF8 = false;
	    }
	    if (canBeShiftJIS && maybeDoubleByteCount > 0) {
	    	canBeShiftJIS = false;
	    }

	    // A byte order mark or any complete multi-byte sequence means UTF-8
	    if (canBeUTF8 && (sawUTF8Start || (utf2BytesChars + utf3BytesChars + utf4BytesChars) > 0))
	    {
	      return "UTF8";
	    }
	    // Easy -- a Japanese platform or long Shift_JIS runs mean Shift_JIS
	    if (canBeShiftJIS && (isJapaneseCharset || maxConsecutiveCJKChars >= 3 || maxConsecutiveKatakana >= 3)) {
	      return "SJIS";
	    }
	    // Distinguishing Shift_JIS and ISO-8859-1 can be a little tough for short words.
	    // The crude heuristic is:
	    // - If we saw
	    //   - only two consecutive katakana chars in the whole text, or
	    //   - at least 10% of bytes that could be "upper" not-alphanumeric Latin1,
	    // - then we conclude Shift_JIS, else ISO-8859-1
	    if (canBeLatin1 && canBeShiftJIS) {
	      // With 2 such bytes out of 20, 2*10 >= 20 selects SJIS. An empty array also ends here
	      // and gives SJIS, because 0 >= 0.
	      return (maxConsecutiveKatakana == 2 && maybeSingleByteKatakanaCount == 2) ||
	             (upperLatin1Count * 10 >= length) ? "SJIS" : "ISO8859_1";
	    }

	    // Otherwise, try in order ISO-8859-1, Shift JIS, UTF-8 and fall back to default platform encoding
	    if (canBeLatin1) {
	      return "ISO8859_1";
	    }
	    if (canBeShiftJIS) {
	      return "SJIS";
	    }
	    if (canBeUTF8) {
	      return "UTF8";
	    }
	    // Otherwise, we take a wild guess with platform encoding
	    return DEFAULT_ENCODING;
	  }


}
