/*
 * Wraps a native document-vision helper (ZMiniCard) in static methods that find a document's
 * corners in a captured bitmap, crop it to a target size, and score sharpness, glare and moire.
 * Each method creates its own ZMiniCard, uses it for one job and releases it in a finally block,
 * so no helper state is shared between calls or threads. Detection and crop results go back in an
 * Image, whose error field is set instead of throwing: -7 when nothing usable is found, -8 on
 * OutOfMemoryError, and -21 when the computed DPI is below the threshold. The passport MRZ path
 * needs detectMrz before cropMrz, which reads the corners detectMrz stored.
 */
package com.norrilin.acuantimagepreparation;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Size;

import com.norrilin.acuantcommon.helper.CardDetectorHelper;
import com.norrilin.acuantcommon.model.Error;
import com.norrilin.acuantcommon.model.Image;
import com.norrilin.acuantcommon.type.ProcessingMode;
import com.norrilin.acuantimagepreparation.model.CroppingData;

import kotlin.Pair;

class ImageProcessing
{
	/**
	 * With the id divisor of 3.37 used by calculateDPI, 600 DPI means a long side of at least 2022
	 * px; for a passport (4.92) it is 2952 px.
	 */
	private static final int minimumDPI = 600; // detect; crop uses 300 in DataCapture mode

	/**
	 * Long-side crop targets for non-id and id documents; 2952 / 4.92 and 2024 / 3.37 both give
	 * 600 in calculateDPI, so a full-size crop meets the 600 DPI threshold.
	 */
	private static final int LARGE_DOCUMENT_TARGET_LONGSIDE_HIGH = 2952;
	private static final int SMALL_DOCUMENT_TARGET_LONGSIDE_HIGH = 2024;

	/**
	 * Euclidean distance truncated toward zero, for example (0,0) to (3,4) gives 5. The cast to
	 * double before subtracting keeps large coordinates from overflowing int.
	 */
	static int getDistance(Point pt1, Point pt2)
	{
		return (int) Math.sqrt(Math.pow((double) pt1.x - pt2.x, 2) + Math.pow((double) pt1.y - pt2.y, 2));
	}

	/**
	 * Takes the corners in order around the polygon, averages each pair of opposite sides, and
	 * returns the longer average as width. For example, sides 400, 250, 404 and 254 give averages
	 * 402 and 252, so Size(402, 252). A null array or any count other than four gives Size(0, 0).
	 */
	private static Size getSize(Point[] points)
	{
		if (points == null || points.length != 4)
			return new Size(0, 0);

		int length1 = getDistance(points[0], points[1]);
		int length2 = getDistance(points[1], points[2]);
		int length3 = getDistance(points[2], points[3]);
		int length4 = getDistance(points[3], points[0]);
		int avgLength = (length1 + length3) / 2;
		int avgHeight = (length2 + length4) / 2;

		if (avgLength > avgHeight)
			return new Size(avgLength, avgHeight);
		else
			return new Size(avgHeight, avgLength);
	}

	/**
	 * Returns null when the helper throws, including on OutOfMemoryError, so callers must check
	 * the result.
	 */
	static Bitmap threshold(Bitmap image)
	{
		ZMiniCard miniCard = null;

		try
		{
			miniCard = new ZMiniCard();
			return miniCard.threshold(image);
		}
		catch (OutOfMemoryError | Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (miniCard != null)
			{
				miniCard.release();
			}
		}
	}

	/**
	 * A status of exactly 1 counts as found. Then the helper's region becomes the corner points
	 * and the result is marked as a passport; otherwise the Image carries error -7 and no points.
	 */
	static Image detectMrz(CroppingData croppingData)
	{
		ZMiniCard miniCard = null;
		Image norrilinImage = new Image();
		try
		{
			miniCard = new ZMiniCard();
			int status = miniCard.detectMrz(croppingData.image);
			boolean isDetected = status == 1;
			if (isDetected)
			{
				norrilinImage.points = miniCard.getDocumentRegion();
				norrilinImage.isPassport = true;
			}

			if (!isDetected)
			{
				Error error = new Error(-7);
				error.errorDescription = "Could not crop image";
				norrilinImage.error = error;
				return norrilinImage;
			}

			// Largest horizontal or vertical step between consecutive corner points
			int maxStep = 0;
			for (int i = 1; i < norrilinImage.points.length; i++)
			{
				int step = Math.abs(norrilinImage.points[i - 1].x - norrilinImage.points[i].x);
				if (step > maxStep)
				{
					maxStep = step;
				}

				step = Math.abs(norrilinImage.points[i - 1].y - norrilinImage.points[i].y);
				if (step > maxStep)
				{
					maxStep = step;
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			if (norrilinImage.image != null)
				norrilinImage.image.recycle();
			Error error = new Error(-8);
			error.errorDescription = e.getMessage();
			norrilinImage.error = error;
			return norrilinImage;
		}
		catch (Exception e)
		{
			if (norrilinImage.image != null)
				norrilinImage.image.recycle();
			Error error = new Error(-7);
			error.errorDescription = e.getMessage();
			norrilinImage.error = error;
			return norrilinImage;
		}
		finally
		{
			if (miniCard != null)
			{
				miniCard.release();
			}
		}
		return norrilinImage;
	}

	/**
	 * Expects the Image returned by detectMrz and fills its image field with a crop, passing 1320
	 * as the target. If the points are missing or not exactly four, the Image comes back unchanged
	 * and with no new error, so a failed detectMrz result passes through with its -7.
	 */
	static Image cropMrz(CroppingData croppingData, Image norrilinImage)
	{
		ZMiniCard miniCard = null;
		try
		{
			miniCard = new ZMiniCard();

			if (norrilinImage.points != null && norrilinImage.points.length == 4)
			{
				norrilinImage.image = miniCard.cropDocument(croppingData.image, norrilinImage.points, 1320);
			}
		}
		catch (OutOfMemoryError e)
		{
			if (norrilinImage.image != null)
				norrilinImage.image.recycle();
			Error error = new Error(-8);
			error.errorDescription = e.getMessage();
			norrilinImage.error = error;
			return norrilinImage;
		}
		catch (Exception e)
		{
			if (norrilinImage.image != null)
				norrilinImage.image.recycle();
			Error error = new Error(-7);
			error.errorDescription = e.getMessage();
			norrilinImage.error = error;
			return norrilinImage;
		}
		finally
		{
			if (miniCard != null)
			{
				miniCard.release();
			}
		}
		return norrilinImage;
	}

	/**
	 * Measures the document from its corner polygon without cropping. A detection with card type
	 * none counts as a failure here, unlike in crop. A low DPI sets -21 but still fills dpi,
	 * aspect ratio and the passport flag, so callers can read them alongside the error.
	 */
	static Image detect(CroppingData croppingData)
	{
		ZMiniCard miniCard = null;
		Image norrilinImage = new Image();

		try
		{
			ZMiniCard.CardType type = ZMiniCard.CardType.none;

			miniCard = new ZMiniCard();
			int status = miniCard.detectDocumentLight(croppingData.image);
			boolean isDetected = status == 1;
			if (isDetected)
			{
				norrilinImage.points = miniCard.getDocumentRegion();
				type = miniCard.getCardType();
				isDetected = type != ZMiniCard.CardType.none;
			}

			if (!isDetected)
			{
				norrilinImage.error = new Error(-7, "Could not crop image");
				return norrilinImage;
			}

			Size size = getSize(norrilinImage.points);
			int dpi = calculateDPI(size.getWidth(), size.getHeight(), type);
			norrilinImage.dpi = dpi;

			norrilinImage.aspectRatio = CardDetectorHelper.caculateAspectRatio(size.getWidth(), size.getHeight());
			norrilinImage.isCorrectAspectRatio = isCorrectAspectRatio(norrilinImage.aspectRatio, type);
			norrilinImage.isPassport = type == ZMiniCard.CardType.passport;

			// Compares against the 600 field, whatever the processing mode.
			if (dpi < minimumDPI) {
				norrilinImage.error = new Error(-21, "Low resolution image");
			}
		}
		catch (OutOfMemoryError e)
		{
			if (norrilinImage.image != null)
				norrilinImage.image.recycle();
			Error error = new Error(-8, "Ran out of memory");
			error.errorDescription = e.getMessage();
			norrilinImage.error = error;
			return norrilinImage;
		}
		catch (Exception e)
		{
			if (norrilinImage.image != null)
				norrilinImage.image.recycle();
			Error error = new Error(-7, "Could not crop image");
			error.errorDescription = e.getMessage();
			norrilinImage.error = error;
			return norrilinImage;
		}
		finally
		{
			if (miniCard != null)
			{
				miniCard.release();
			}
		}
		return norrilinImage;
	}

	/**
	 * Unlike detect, any status-1 detection is cropped even when the card type is none. That type
	 * then gets the large target in getTargetWidth and the id divisor in calculateDPI.
	 */
	static Image crop(CroppingData croppingData, ProcessingMode mode)
	{
		// Each crop keeps its own threshold, so calls on other threads and later detects keep 600.
		int minimumDPI = mode == ProcessingMode.DataCapture ? 300 : 600;

		ZMiniCard miniCard = null;
		Image norrilinImage = new Image();
		try
		{
			ZMiniCard.CardType type = ZMiniCard.CardType.id;

			miniCard = new ZMiniCard();
			int status = miniCard.detectDocumentLight(croppingData.image);
			boolean isDetected = status == 1;
			if (isDetected)
			{
				norrilinImage.points = miniCard.getDocumentRegion();
				type = miniCard.getCardType();
				isDetected = true;
			}

			if (!isDetected)
			{
				norrilinImage.error = new Error(-7, "Could not crop image");
				return norrilinImage;
			}

			// The helper's target width and height only set the orientation and the ratio; the
			// long side comes from the size constants.
			int targetLongSide = getTargetWidth(type, miniCard.getTargetWidth(), miniCard.getTargetHeight());
			Bitmap bitmap = miniCard.cropDocument(croppingData.image, norrilinImage.points, targetLongSide);
			// If cropDocument returns null, this dereference throws NullPointerException, and the
			// generic handler reports -7.
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			if (type == ZMiniCard.CardType.passport)
			{
				norrilinImage.isPassport = true;
			}

			// DPI is measured on the cropped bitmap rather than on the corner polygon as detect
			// does, so it reflects the target size chosen above.
			int dpi = calculateDPI(width, height, type);
			norrilinImage.dpi = dpi;
			norrilinImage.image = bitmap;
			norrilinImage.aspectRatio = CardDetectorHelper.caculateAspectRatio(bitmap.getWidth(), bitmap.getHeight());
			norrilinImage.isCorrectAspectRatio = isCorrectAspectRatio(norrilinImage.aspectRatio, type);
			norrilinImage.isPassport = type == ZMiniCard.CardType.passport;

			if (dpi < minimumDPI) {
				norrilinImage.error = new Error(-21, "Low resolution image");
			}
		}
		catch (OutOfMemoryError e)
		{
			if (norrilinImage.image != null)
				norrilinImage.image.recycle();
			Error error = new Error(-8, "Ran out of memory");
			error.errorDescription = e.getMessage();
			norrilinImage.error = error;
			return norrilinImage;
		}
		catch (Exception e)
		{
			if (norrilinImage.image != null)
				norrilinImage.image.recycle();
			Error error = new Error(-7, "Could not crop image");
			error.errorDescription = e.getMessage();
			norrilinImage.error = error;
			return norrilinImage;
		}
		finally
		{
			if (miniCard != null)
			{
				miniCard.release();
			}
		}
		return norrilinImage;
	}

	/**
	 * The Long is wall-clock milliseconds spent in crop, including the failure paths.
	 */
	static Pair<Image, Long> cropDetailed(CroppingData croppingData, ProcessingMode mode)
	{
		long startTimestamp = System.currentTimeMillis();
		Image image = crop(croppingData, mode);
		long endTimestamp = System.currentTimeMillis();
		return new Pair<>(image, endTimestamp - startTimestamp);
	}

	/**
	 * For a landscape target, returns the full constant. Otherwise it scales the constant by width
	 * / height: for an id with target 600 x 1000, 2024 * 0.6 gives 1214.
	 */
	private static int getTargetWidth(ZMiniCard.CardType type, int targetWidth, int targetHeight)
	{
		if (type != ZMiniCard.CardType.id)
		{
			if (targetWidth > targetHeight)
			{
				return LARGE_DOCUMENT_TARGET_LONGSIDE_HIGH;
			}
			else
			{
				return (int) (LARGE_DOCUMENT_TARGET_LONGSIDE_HIGH * ((float) targetWidth / targetHeight));
			}
		}

		if (targetWidth > targetHeight)
		{
			return SMALL_DOCUMENT_TARGET_LONGSIDE_HIGH;
		}
		else
		{
			return (int) (SMALL_DOCUMENT_TARGET_LONGSIDE_HIGH * ((float) targetWidth / targetHeight));
		}
	}

	static Pair<Integer, Long> sharpnessScoreDetailed(Bitmap bitmap)
	{
		long startTimestamp = System.currentTimeMillis();
		int score = sharpnessScore(bitmap);
		long endTimestamp = System.currentTimeMillis();
		return new Pair<>(score, (endTimestamp - startTimestamp));
	}

	/**
	 * Multiplies the helper's float by 100 and truncates, so 0.457 becomes 45. Returns -1 for a
	 * null bitmap or when the helper throws an Exception. An OutOfMemoryError is not caught here
	 * and reaches the caller.
	 */
	static int sharpnessScore(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			return -1;
		}
		ZMiniCard miniCard = null;
		int sharpness = -1;

		try
		{
			miniCard = new ZMiniCard();
			float output = miniCard.sharpness(bitmap);
			sharpness = (int) (output * 100.0F);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (miniCard != null)
			{
				miniCard.release();
			}
		}

		return sharpness;
	}

	static Pair<Integer, Long> glareScoreDetailed(Bitmap bitmap)
	{
		long startTimestamp = System.currentTimeMillis();
		int score = glareScore(bitmap);
		long endTimestamp = System.currentTimeMillis();
		return new Pair<>(score, (endTimestamp - startTimestamp));
	}

	static Pair<Pair<Integer,Integer>, Long> moireScoreDetailed(Bitmap bitmap)
	{
		long startTimestamp = System.currentTimeMillis();
		Pair<Integer,Integer> score = moireScore(bitmap);
		long endTimestamp = System.currentTimeMillis();
		return new Pair<Pair<Integer,Integer>, Long>(score, (endTimestamp - startTimestamp));
	}

	/**
	 * Returns the helper's pair as given. It falls back to (-1, -1) for a null bitmap or on an
	 * Exception.
	 */
	static Pair<Integer,Integer> moireScore(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			return new Pair<Integer, Integer>(-1,-1);
		}

		ZMiniCard miniCard = null;
		Pair<Integer,Integer> value = new Pair<Integer,Integer>(-1,-1);

		try
		{
			miniCard = new ZMiniCard();
			value = miniCard.moire(bitmap);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (miniCard != null)
			{
				miniCard.release();
			}
		}

		return value;
	}

	/**
	 * Scaled and truncated the same way as sharpnessScore, with -1 on null input or on an
	 * Exception.
	 */
	static int glareScore(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			return -1;
		}

		ZMiniCard miniCard = null;
		int glare = -1;

		try
		{
			miniCard = new ZMiniCard();
			float output = miniCard.glare(bitmap);
			glare = (int) (output * 100.0F);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (miniCard != null)
			{
				miniCard.release();
			}
		}

		return glare;
	}

	/**
	 * On an Exception the input bitmap is recycled before null is returned, so after a failure the
	 * caller must not draw or reuse the bitmap it passed in.
	 */
	static Bitmap resize(Bitmap image, int longSide)
	{
		ZMiniCard miniCard = null;

		try
		{
			miniCard = new ZMiniCard();
			return miniCard.resize(image, longSide);
		}
		catch (Exception e)
		{
			if (image != null)
			{
				image.recycle();
			}
			return null;
		}
		finally
		{
			if (miniCard != null)
			{
				miniCard.release();
			}
		}
	}

	/**
	 * The string "-1" marks that the helper threw, so callers can tell it apart from a real
	 * version.
	 */
	static String getCvmlVersion()
	{
		ZMiniCard miniCard = null;

		try
		{
			miniCard = new ZMiniCard();
			return miniCard.getCvmlVersion();
		}
		catch (Exception e)
		{
			return "-1";
		}
		finally
		{
			if (miniCard != null)
			{
				miniCard.release();
			}
		}
	}

	/**
	 * Divides the long side in pixels by the document's long side in inches. Any type other than
	 * passport uses the id figure, so a 2024 px long side gives 600 for an id and 411 for a
	 * passport.
	 */
	private static int calculateDPI(int width, int height, ZMiniCard.CardType cardType)
	{
		int longSide = Math.max(width, height);
		int dpi = (int) (longSide / 3.37); // id-card longer side
		if (cardType == ZMiniCard.CardType.id)
		{
			dpi = (int) (longSide / 3.37); // id-card longer side
		}
		else if (cardType == ZMiniCard.CardType.passport)
		{
			dpi = (int) (longSide / 4.92); // passport longer side
		}

		return dpi;
	}

	/**
	 * The card type is ignored, so every document is held to the same inclusive 1.25 to 1.75 band:
	 * 1.58 passes and 1.8 fails.
	 */
	static boolean isCorrectAspectRatio(float aspectRatio, ZMiniCard.CardType type) {
		float minAspectRatio = 1.25f;
		float maxAspectRatio = 1.75f;
		return aspectRatio >= minAspectRatio && aspectRatio <= maxAspectRatio;
	}
}
