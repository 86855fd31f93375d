/*
 * Turns a ZXing luminance source into a black-and-white BitMatrix by local thresholding instead of
 * one global histogram. getBlackMatrix splits the image into 8x8 blocks, calculateBlackPoints
 * gives each block a black point, and thresholdBlocks marks a pixel black when it is no brighter
 * than the mean black point of the 5x5 blocks around its block. The matrix is computed once per
 * instance and reused; images under 40 pixels on a side use GlobalHistogramBinarizer instead.
 */
package binarizer;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

public final class BlockBinarizer extends GlobalHistogramBinarizer {

	/**
	 * Filled on the first getBlackMatrix call; later calls return the same object, so changes one
	 * caller makes to it are seen by every later caller.
	 */
	private BitMatrix cachedMatrix;

	public BlockBinarizer(LuminanceSource source) {
		super(source);
	}

	// One black point per 8x8 block; low-contrast blocks lean on their already computed neighbours.
	private static int[][] calculateBlackPoints(byte[] luminances,
			int subWidth, int subHeight, int width, int height) {
		// Edge blocks are moved back to end at the image border and overlap their neighbour: with
		// width 45, block 5 would start at 40 but starts at 37 and covers columns 37 to 44.
		int maxYOffset = height - 8;
		int maxXOffset = width - 8;
		int[][] blackPoints = new int[subHeight][subWidth];
		for (int y = 0; y < subHeight; y++) {
			int yoffset = y << 3;
			if (yoffset > maxYOffset) {
				yoffset = maxYOffset;
			}
			for (int x = 0; x < subWidth; x++) {
				int xoffset = x << 3;
				if (xoffset > maxXOffset) {
					xoffset = maxXOffset;
				}
				int left = xoffset;
				int top = yoffset;
				int sum = 0;
				int min = 0xFF;
				int max = 0;
				for (int yy = 0, offset = top * width + left; yy < 8; yy++, offset += width) {
					for (int xx = 0; xx < 8; xx++) {
						int pixel = luminances[offset + xx] & 0xFF;
						sum += pixel;

						if (pixel < min) {
							min = pixel;
						}
						if (pixel > max) {
							max = pixel;
						}
					}

					// enough contrast seen: only the sum of the remaining rows is needed
					if (max - min > 24) {
						// Once the range exceeds 24, the remaining rows only add to the sum; this
						// loop leaves yy at 8, so the outer row loop ends too.
						for (yy++, offset += width; yy < 8; yy++, offset += width) {
							for (int xx = 0; xx < 8; xx++) {
								sum += luminances[offset + xx] & 0xFF;
							}
						}
					}
				}

				// Dividing by 64, the pixel count of a block, gives the mean.
				int average = sum >> 6;
				// A flat block takes half its minimum, or, when its upper, left and upper-left
				// neighbours exist, their weighted mean with the left counted twice if that is
				// above the minimum: neighbours 80, 60 and 100 give (80 + 120 + 100) / 4 = 75, so
				// a minimum of 70 yields 75.
				if (max - min <= 24) {
					average = min / 2;
					if (y > 0 && x > 0) {
						int averageNeighborBlackPoint = (blackPoints[y - 1][x]
								+ (2 * blackPoints[y][x - 1]) + blackPoints[y - 1][x - 1]) / 4;
						if (min < averageNeighborBlackPoint) {
							average = averageNeighborBlackPoint;
						}
					}
				}
				blackPoints[y][x] = average;
			}
		}
		return blackPoints;
	}

	// Each block is thresholded by the average black point of the 5x5 blocks around it.
	private static void thresholdBlocks(byte[] luminances, int subWidth,
			int subHeight, int width, int height, int[][] blackPoints, BitMatrix matrix) {
		int maxYOffset = height - 8;
		int maxXOffset = width - 8;
		for (int y = 0; y < subHeight; y++) {
			int yoffset = y << 3;
			if (yoffset > maxYOffset) {
				yoffset = maxYOffset;
			}
			// The window's centre stays at least two blocks from each edge so top + z and left ± 2
			// stay in range; with subWidth 6, x 0 uses columns 0 to 4 and x 5 uses 1 to 5.
			int top = clamp(y, 2, subHeight - 3);
			for (int x = 0; x < subWidth; x++) {
				int xoffset = x << 3;
				if (xoffset > maxXOffset) {
					xoffset = maxXOffset;
				}
				int left = clamp(x, 2, subWidth - 3);
				int sum = 0;
				for (int z = -2; z <= 2; z++) {
					int[] blackRow = blackPoints[top + z];
					sum += blackRow[left - 2] + blackRow[left - 1]
							+ blackRow[left] + blackRow[left + 1]
							+ blackRow[left + 2];
				}
				int average = sum / 25;
				fillBlock(luminances, xoffset, yoffset, average, width, matrix);
			}
		}
	}

	private static int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	private static void fillBlock(byte[] luminances, int xoffset, int yoffset,
			int threshold, int stride, BitMatrix matrix) {
		for (int y = 0, offset = yoffset * stride + xoffset; y < 8; y++, offset += stride) {
			for (int x = 0; x < 8; x++) {
				int pixel = luminances[offset + x] & 0xff;
				if (pixel <= threshold) {
					matrix.set(xoffset + x, yoffset + y);
				}
			}
		}
	}

	@Override
	public Binarizer createBinarizer(LuminanceSource source) {
		return new BlockBinarizer(source);
	}

	@Override
	public BitMatrix getBlackMatrix() throws NotFoundException {
		if (cachedMatrix != null)
			return cachedMatrix;

		LuminanceSource source = getLuminanceSource();
		int width = source.getWidth();
		int height = source.getHeight();
		// The 40-pixel minimum gives at least five blocks each way, which the 5x5 window needs.
		if (width >= 40 && height >= 40) {
			byte[] luminances = source.getMatrix();
			// Block counts round up, so width 45 gives 6 columns of blocks.
			int subWidth = width >> 3;
			if ((width & 0x7) != 0) {
				subWidth++;
			}
			int subHeight = height >> 3;
			if ((height & 0x7) != 0) {
				subHeight++;
			}
			int[][] blackPoints = calculateBlackPoints(luminances, subWidth,
					subHeight, width, height);

			BitMatrix newMatrix = new BitMatrix(width, height);
			thresholdBlocks(luminances, subWidth, subHeight, width, height,
					blackPoints, newMatrix);
			cachedMatrix = newMatrix;

		} else {
			// images too small for blocks use the superclass
			cachedMatrix = super.getBlackMatrix();
		}
		return cachedMatrix;
	}

}
