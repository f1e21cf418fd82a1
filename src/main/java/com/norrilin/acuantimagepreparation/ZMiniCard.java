/*
 * Holds the state of the last detection. detectDocumentLight and detectMrz each sample the photo,
 * store the found corners in region and return 1 or 0; the getters then read region, the card type
 * and the target size from that call. Both detectors first call sampleForDetection, which clears
 * region, so after a 0 getDocumentRegion gives null. Corners always come as top-left, top-right,
 * bottom-right, bottom-left, the order cropDocument maps onto its upright output. The scoring
 * methods sharpness, glare, moire and threshold work on full-size brightness from luminance and
 * keep no state.
 */
package com.norrilin.acuantimagepreparation;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.norrilin.acuantcommon.helper.CardDetectorHelper;

import java.util.ArrayDeque;

import kotlin.Pair;

/**
 * The image-processing core: finds a document or its MRZ in a photo, cuts it out and scores the
 * photo's sharpness, glare and moire, over the Bitmap's pixels. Detection works on a copy scaled
 * down to DETECTION_LONG_SIDE, and its corners are given back in the photo's own pixels.
 */
class ZMiniCard
{
	/**
	 * detectDocumentLight chooses passport by the large-document test and id by the id
	 * aspect-ratio test, and keeps none when neither passes.
	 */
	enum CardType
	{
		none, id, passport
	}

	private static final String CVML_VERSION = "1.0.0";
	/**
	 * For a 4000x3000 photo the step is 4000 / 640 = 6, giving a 666x500 detection copy.
	 */
	private static final int DETECTION_LONG_SIDE = 640;
	// How far from the background's level a pixel must be to belong to the document.
	private static final int DOCUMENT_CONTRAST = 40;
	// The smallest share of the photo that a document covers.
	private static final float MIN_DOCUMENT_AREA = 0.05f;
	/**
	 * On the 0 to 255 scale of luminance, glare counts a pixel at or above this as blown out.
	 */
	private static final int BLOWN_OUT_LEVEL = 250;

	/**
	 * Shared by both detectors: each call overwrites or clears it, so read it right after the
	 * detection it belongs to.
	 */
	private Point[] region;
	private CardType cardType = CardType.none;
	/**
	 * Set only by detectDocumentLight, in full-size pixels; detectMrz leaves these as they were.
	 */
	private int targetWidth;
	private int targetHeight;
	// The detection copy that sampleForDetection made last: every sampleStep-th pixel.
	private int sampleStep;
	private int sampleWidth;
	private int sampleHeight;

	/**
	 * @return 1 when a document stands out from the background, whose level is read from the
	 * image's border, else 0
	 */
	int detectDocumentLight(Bitmap image)
	{
		// Reset first, so a call that finds no document reports none.
		cardType = CardType.none;
		int[] gray = sampleForDetection(image);
		if (gray == null)
		{
			return 0;
		}
		int step = sampleStep, w = sampleWidth, h = sampleHeight;

		// The border strip is a fiftieth of the short side and at least one pixel wide, which is
		// 10 pixels on a 666x500 copy. count is never zero, because the copy is at least 3x3.
		int border = Math.max(1, Math.min(w, h) / 50);
		long sum = 0;
		int count = 0;
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				if (x < border || y < border || x >= w - border || y >= h - border)
				{
					sum += gray[y * w + x];
					count++;
				}
			}
		}
		int background = (int) (sum / count);

		boolean[] document = new boolean[w * h];
		for (int i = 0; i < document.length; i++)
		{
			// The difference counts either way, so a dark card on a light surface and a light card
			// on a dark one both stand out.
			document[i] = Math.abs(gray[i] - background) > DOCUMENT_CONTRAST;
		}
		// Only the largest connected patch is kept, so smaller separate patches are dropped.
		int[] component = largestComponent(document, w, h);
		// On a 666x500 copy the patch needs at least 0.05 * 333000 = 16650 pixels. This check also
		// rejects an empty component before component[0] is read below.
		if (component.length < MIN_DOCUMENT_AREA * w * h)
		{
			return 0;
		}

		// The corners lie furthest along the diagonals: top-left has the least x + y,
		// bottom-right the most, top-right the most x - y and bottom-left the least.
		int topLeft = component[0], topRight = component[0], bottomRight = component[0], bottomLeft = component[0];
		// The comparisons are strict, so on a tie the first pixel in row order keeps the corner.
		for (int i : component)
		{
			int x = i % w, y = i / w;
			if (x + y < topLeft % w + topLeft / w) topLeft = i;
			if (x + y > bottomRight % w + bottomRight / w) bottomRight = i;
			if (x - y > topRight % w - topRight / w) topRight = i;
			if (x - y < bottomLeft % w - bottomLeft / w) bottomLeft = i;
		}
		region = new Point[4];
		int[] corners = {topLeft, topRight, bottomRight, bottomLeft};
		for (int i = 0; i < 4; i++)
		{
			// The far corners take the whole last sampled pixel.
			int x = corners[i] % w + (i == 1 || i == 2 ? 1 : 0);
			int y = corners[i] / w + (i >= 2 ? 1 : 0);
			// Scaling by step returns full-size pixels: sampled x 600 on the right edge becomes
			// (600 + 1) * 6 = 3606. The min keeps a corner from passing the photo's edge.
			region[i] = new Point(Math.min(x * step, image.getWidth()), Math.min(y * step, image.getHeight()));
		}

		// Averaging the opposite edges evens out a tilted or skewed outline. These sizes are what
		// getTargetWidth and getTargetHeight return.
		targetWidth = (ImageProcessing.getDistance(region[0], region[1]) + ImageProcessing.getDistance(region[2], region[3])) / 2;
		targetHeight = (ImageProcessing.getDistance(region[1], region[2]) + ImageProcessing.getDistance(region[3], region[0])) / 2;
		float ratio = CardDetectorHelper.caculateAspectRatio(targetWidth, targetHeight);
		// The large-document test runs first, so it takes precedence over the id test.
		if (CardDetectorHelper.isLargeDocument(ratio))
		{
			cardType = CardType.passport;
		}
		else if (ImageProcessing.isCorrectAspectRatio(ratio, CardType.id))
		{
			cardType = CardType.id;
		}
		// 1 is returned even when cardType stays none, because the region is still set.
		return 1;
	}

	/**
	 * @return 1 when a band of two or more dense text lines, the machine-readable zone, is found in
	 * the lower part of the image, else 0
	 */
	int detectMrz(Bitmap image)
	{
		int[] gray = sampleForDetection(image);
		if (gray == null)
		{
			return 0;
		}
		int step = sampleStep, w = sampleWidth, h = sampleHeight;
		// A pixel at or below this level counts as dark, the same split that threshold uses.
		int level = otsuLevel(gray);

		// A text row changes from light to dark many times along most of the width.
		boolean[] textRow = new boolean[h];
		int[] rowLeft = new int[h];
		int[] rowRight = new int[h];
		// Only the lower half is searched; rows above it are never marked as text.
		for (int y = h / 2; y < h; y++)
		{
			int changes = 0, left = -1, right = -1;
			for (int x = 0; x < w; x++)
			{
				boolean dark = gray[y * w + x] <= level;
				if (dark)
				{
					if (left < 0) left = x;
					right = x;
					// A change is counted where a dark run starts, including at the left edge, so
					// changes is the number of dark runs in the row.
					if (x == 0 || gray[y * w + x - 1] > level) changes++;
				}
			}
			rowLeft[y] = left;
			rowRight[y] = right;
			// Example on a 666-wide copy: the row needs at least 20 dark runs, with dark pixels
			// spanning at least 333 columns.
			textRow[y] = changes >= 20 && right - left >= w / 2;
		}

		// The band is the lowest group of text lines, each gap no taller than the tallest line.
		int top = -1, bottom = -1, lines = 0, run = 0, gap = 0, lineHeight = 0;
		for (int y = h - 1; y >= h / 2; y--)
		{
			if (textRow[y])
			{
				if (bottom < 0) bottom = y;
				if (run == 0) lines++;
				lineHeight = Math.max(lineHeight, ++run);
				gap = 0;
				top = y;
			}
			else
			{
				run = 0;
				// Plain rows below the first text row do not count as gap, so empty space under
				// the band is skipped.
				if (bottom >= 0 && ++gap > lineHeight) break;
			}
		}
		// A single text line is not taken as a zone.
		if (lines < 2)
		{
			return 0;
		}
		int left = w, right = 0;
		for (int y = top; y <= bottom; y++)
		{
			if (textRow[y])
			{
				left = Math.min(left, rowLeft[y]);
				right = Math.max(right, rowRight[y]);
			}
		}
		// Example: lineHeight 7 gives a margin of 3 sampled pixels around the band, 18 full-size
		// pixels at step 6.
		int margin = lineHeight / 2;
		// Clamping to w and h before scaling keeps the corners inside the photo, since w * step
		// never exceeds its width.
		int x0 = Math.max(0, left - margin) * step, x1 = Math.min(w, right + 1 + margin) * step;
		int y0 = Math.max(0, top - margin) * step, y1 = Math.min(h, bottom + 1 + margin) * step;
		// Same corner order as detectDocumentLight, so cropDocument can take either region.
		region = new Point[]{new Point(x0, y0), new Point(x1, y0), new Point(x1, y1), new Point(x0, y1)};
		return 1;
	}

	Point[] getDocumentRegion()
	{
		return region;
	}

	CardType getCardType()
	{
		return cardType;
	}

	int getTargetWidth()
	{
		return targetWidth;
	}

	int getTargetHeight()
	{
		return targetHeight;
	}

	/**
	 * Cuts the region out upright, its first corner at the top left, scaled so that its long side
	 * is targetLongSide.
	 */
	Bitmap cropDocument(Bitmap image, Point[] points, int targetLongSide)
	{
		float width = (ImageProcessing.getDistance(points[0], points[1]) + ImageProcessing.getDistance(points[2], points[3])) / 2f;
		float height = (ImageProcessing.getDistance(points[1], points[2]) + ImageProcessing.getDistance(points[3], points[0])) / 2f;
		// Example: a 600x378 region with targetLongSide 1000 gives scale 1.667 and a 1000x630
		// bitmap. A region taller than it is wide makes its height the long side.
		float scale = targetLongSide / Math.max(width, height);
		int outWidth = Math.max(1, Math.round(width * scale));
		int outHeight = Math.max(1, Math.round(height * scale));

		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] out = new int[outWidth * outHeight];
		// Each output pixel takes the photo's pixel at the same place between the four corners.
		for (int y = 0; y < outHeight; y++)
		{
			// u and v run from 0 to 1 across and down the output, sampled at pixel centres.
			// Blending the top edge points[0] to points[1] with the bottom edge points[3] to
			// points[2] maps them into the photo.
			float v = (y + 0.5f) / outHeight;
			for (int x = 0; x < outWidth; x++)
			{
				float u = (x + 0.5f) / outWidth;
				float sx = (1 - v) * ((1 - u) * points[0].x + u * points[1].x) + v * ((1 - u) * points[3].x + u * points[2].x);
				float sy = (1 - v) * ((1 - u) * points[0].y + u * points[1].y) + v * ((1 - u) * points[3].y + u * points[2].y);
				// The nearest pixel is taken without filtering. Clamping keeps corners lying on
				// the photo's edge from reading outside it.
				int px = Math.min(w - 1, Math.max(0, (int) sx));
				int py = Math.min(h - 1, Math.max(0, (int) sy));
				out[y * outWidth + x] = pixels[py * w + px];
			}
		}
		return Bitmap.createBitmap(out, outWidth, outHeight, Bitmap.Config.ARGB_8888);
	}

	/**
	 * @return the mean of the steepest 1% of the brightness steps between neighbouring pixels, from
	 * 0 (flat or blurred) to 1 (hard edges)
	 */
	float sharpness(Bitmap image)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int[] gray = luminance(image, 1, w, h);
		int[] histogram = new int[511];
		int count = 0;
		for (int y = 0; y < h - 1; y++)
		{
			for (int x = 0; x < w - 1; x++)
			{
				int i = y * w + x;
				// The last row and column are left out so that i + 1 and i + w stay in bounds.
				// Each step adds the change to the right and the change below, each up to 255,
				// which needs 511 bins, 0 to 510.
				histogram[Math.abs(gray[i + 1] - gray[i]) + Math.abs(gray[i + w] - gray[i])]++;
				count++;
			}
		}
		// Example: a 100x100 image has 99 * 99 = 9801 steps, so the steepest 98 are averaged. A
		// hard black-to-white edge yields 255, which scores 1.
		int wanted = Math.max(1, count / 100);
		long sum = 0;
		int taken = 0;
		for (int g = histogram.length - 1; g >= 0 && taken < wanted; g--)
		{
			int n = Math.min(histogram[g], wanted - taken);
			sum += (long) n * g;
			taken += n;
		}
		// A diagonal edge can sum to 510, so the score is capped at 1.
		return Math.min(1f, sum / (float) taken / 255f);
	}

	/**
	 * @return the share of pixels that are not blown out to white, from 0 to 1
	 */
	float glare(Bitmap image)
	{
		int[] gray = luminance(image, 1, image.getWidth(), image.getHeight());
		int blownOut = 0;
		for (int value : gray)
		{
			if (value >= BLOWN_OUT_LEVEL) blownOut++;
		}
		// Example: 50 blown-out pixels out of 1000 give 0.95, so a higher value means less glare.
		return 1f - blownOut / (float) gray.length;
	}

	/**
	 * Rows of a periodic interference pattern repeat themselves a few pixels along. The raw value
	 * is the strongest correlation, in thousandths, of the rows' fine detail with itself shifted by
	 * 3 to 16 pixels; the normalized one the same from 0 to 100.
	 */
	Pair<Integer, Integer> moire(Bitmap image)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int[] gray = luminance(image, 1, w, h);
		float[] detail = new float[w * h];
		double energy = 0;
		// Only every fourth row is examined. The other rows' detail, and that of the first and
		// last columns, stays 0.
		for (int y = 0; y < h; y += 4)
		{
			for (int x = 1; x < w - 1; x++)
			{
				int i = y * w + x;
				detail[i] = gray[i] - (gray[i - 1] + gray[i + 1]) / 2f;
				energy += detail[i] * detail[i];
			}
		}
		// best starts at 0, so negative correlations never lower it. An image with no energy skips
		// the search and scores 0.
		double best = 0;
		for (int lag = 3; lag <= 16 && energy > 0; lag++)
		{
			double correlation = 0;
			for (int y = 0; y < h; y += 4)
			{
				for (int x = 1; x < w - 1 - lag; x++)
				{
					correlation += detail[y * w + x] * detail[y * w + x + lag];
				}
			}
			best = Math.max(best, correlation / energy);
		}
		int raw = (int) (best * 1000);
		// The normalized value comes first in the pair and the raw value second. Example: best
		// 0.437 gives raw 437 and normalized 43; a raw value of 1000 or more caps normalized at
		// 100.
		return new Pair<>(Math.min(100, raw / 10), raw);
	}

	/**
	 * @return a black-and-white copy, split at Otsu's level
	 */
	Bitmap threshold(Bitmap image)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int[] gray = luminance(image, 1, w, h);
		int level = otsuLevel(gray);
		int[] pixels = new int[gray.length];
		for (int i = 0; i < gray.length; i++)
		{
			// A pixel exactly at the level turns black, matching the dark test in detectMrz. A
			// one-tone image gets level 0 from otsuLevel, so it turns all white unless its tone is
			// 0.
			pixels[i] = gray[i] > level ? 0xFFFFFFFF : 0xFF000000;
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	Bitmap resize(Bitmap image, int longSide)
	{
		// Example: 4000x3000 with longSide 1000 gives 1000x750, with filtering on.
		float scale = longSide / (float) Math.max(image.getWidth(), image.getHeight());
		return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
				Math.max(1, Math.round(image.getHeight() * scale)), true);
	}

	String getCvmlVersion()
	{
		return CVML_VERSION;
	}

	/**
	 * Clears only region; cardType and the target size keep their last values.
	 */
	void release()
	{
		region = null;
	}

	/**
	 * Clears the last region and samples every step-th pixel, so that the copy's long side is about
	 * DETECTION_LONG_SIDE.
	 * @return the copy's brightness, or null for an image too small to search
	 */
	private int[] sampleForDetection(Bitmap image)
	{
		region = null;
		// Integer division: a 4000x3000 photo gives step 6 and a 666x500 copy, and the photo's
		// last 4 columns are not sampled.
		sampleStep = Math.max(1, Math.max(image.getWidth(), image.getHeight()) / DETECTION_LONG_SIDE);
		sampleWidth = image.getWidth() / sampleStep;
		sampleHeight = image.getHeight() / sampleStep;
		// A copy under 3 pixels on either side, such as from a 2x100 image, is not searched, and
		// both detectors then return 0 with region null.
		return sampleWidth < 3 || sampleHeight < 3 ? null : luminance(image, sampleStep, sampleWidth, sampleHeight);
	}

	/**
	 * @return the brightness, 0 to 255, of every step-th pixel of every step-th row
	 */
	private static int[] luminance(Bitmap image, int step, int w, int h)
	{
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int[] gray = new int[w * h];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				// Row y of the copy is row y * step of the photo. The whole photo is read even
				// when only sampled pixels are used.
				int p = pixels[y * step * image.getWidth() + x * step];
				// The weights sum to 1000, so the result stays within 0 to 255.
				gray[y * w + x] = (299 * ((p >> 16) & 255) + 587 * ((p >> 8) & 255) + 114 * (p & 255)) / 1000;
			}
		}
		return gray;
	}

	/**
	 * @return the level that best splits the brightness histogram in two (Otsu's method)
	 */
	private static int otsuLevel(int[] gray)
	{
		long[] histogram = new long[256];
		long total = 0;
		for (int value : gray)
		{
			histogram[value]++;
			total += value;
		}
		long belowCount = 0, belowSum = 0;
		double bestVariance = -1;
		int level = 0;
		for (int t = 0; t < 256; t++)
		{
			belowCount += histogram[t];
			belowSum += t * histogram[t];
			long aboveCount = gray.length - belowCount;
			// Levels with every pixel on one side are skipped. If every level is skipped, as for a
			// one-tone image, 0 is returned.
			if (belowCount == 0 || aboveCount == 0) continue;
			double difference = belowSum / (double) belowCount - (total - belowSum) / (double) aboveCount;
			// The score leaves out division by the pixel count squared, which is the same for
			// every t and so does not change which t wins. On equal scores the lower t stays.
			double variance = (double) belowCount * aboveCount * difference * difference;
			if (variance > bestVariance)
			{
				bestVariance = variance;
				level = t;
			}
		}
		return level;
	}

	/**
	 * @return the indexes of the largest 4-connected group of set cells
	 */
	private static int[] largestComponent(boolean[] cells, int w, int h)
	{
		int[] label = new int[cells.length];
		int best = 0, bestSize = 0, next = 0;
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int start = 0; start < cells.length; start++)
		{
			if (!cells[start] || label[start] != 0) continue;
			// Labels start at 1, so 0 in label marks a cell not yet reached.
			label[start] = ++next;
			queue.add(start);
			int size = 0;
			while (!queue.isEmpty())
			{
				int i = queue.poll();
				size++;
				int x = i % w;
				// The x checks stop left and right steps from wrapping onto the neighbouring row.
				// Up and down steps outside the grid are caught by the range test below.
				int[] neighbours = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, i - w, i + w};
				for (int n : neighbours)
				{
					if (n >= 0 && n < cells.length && cells[n] && label[n] == 0)
					{
						label[n] = next;
						queue.add(n);
					}
				}
			}
			// On equal sizes the component found first, the one whose start comes earliest in row
			// order, wins.
			if (size > bestSize)
			{
				bestSize = size;
				best = next;
			}
		}
		int[] component = new int[bestSize];
		int k = 0;
		// Indexes come out in ascending order, so component[0] is the patch's topmost, then
		// leftmost pixel. With no set cells an empty array is returned.
		for (int i = 0; i < cells.length && best != 0; i++)
		{
			if (label[i] == best) component[k++] = i;
		}
		return component;
	}
}
