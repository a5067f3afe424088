/*
 * Static helpers for a live wallpaper. Random values mostly come from the generator that
 * CustomApplication shares, and animation progress is measured against the frame start time that
 * LiveWallpaperService keeps in a static field. Integer color codes are turned into float RGB or
 * RGBA arrays. String and file I/O covers internal, asset and external storage, and
 * writeStringToFileSafely chains writeStringToFile, copyFile and File.delete to replace a file in
 * steps. The class holds no state of its own beyond constants; package, network and screen queries
 * read everything through CustomApplication's context.
 */
package com.syvavo.livewallpaper.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.syvavo.livewallpaper.marvel_avengers.CustomApplication;
import com.syvavo.livewallpaper.marvel_avengers.LiveWallpaperService;
import com.syvavo.livewallpaper.marvel_avengers.Prefs;
import com.syvavo.livewallpaper.sound_engine.ChoosePurchaseTypeDialogListviewEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Utils {

	/**
	 * Time spans in milliseconds, each built from the one before, so WEEK_MILLIS is
	 * 7*24*60*60*1000 = 604800000.
	 */
	public static final long SECOND_MILLIS = 1000;
	public static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
	public static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
	public static final long DAY_MILLIS = 24 * HOUR_MILLIS;
	public static final long WEEK_MILLIS = 7 * DAY_MILLIS;
	
	/**
	 * Color codes understood by colorToRGB; the three leaf codes must stay consecutive because
	 * getRandomLeafColor adds an offset of 0 to 2 to COLOR_LEAF_LIGHT.
	 */
	public static final int COLOR_NONE = -1;
	public static final int COLOR_WHITE = 0;
	public static final int COLOR_GRAY = 1;
	public static final int COLOR_RED = 2;
	public static final int COLOR_ORANGE = 3;
	public static final int COLOR_YELLOW = 4;
	public static final int COLOR_GREEN = 5;
	public static final int COLOR_BLUE = 6;
	public static final int COLOR_PINK = 7;
	public static final int COLOR_PURPLE = 8;
	public static final int COLOR_LEAF_LIGHT = 9;
	public static final int COLOR_LEAF_MEDIUM = 10;
	public static final int COLOR_LEAF_DARK = 11;
	
	private static final String LOGTAG = Prefs.createLogtag(Utils.class.getSimpleName());

	public static final String LAUNCHER_PACKAGENAME = "com.android.launcher";
	public static final String LAUNCHER2_PACKAGENAME = "com.android.launcher2";
	/**
	 * Chunk length used by logLongString.
	 */
	private static final int MAX_LOG_CHAR_SIZE = 1000;

    /**
     * Each int is boxed to an Integer, and repeated arguments collapse into one element, so
     * newHashSet(3, 3, 5) has size 2.
     */
    public static Set newHashSet(int... els) {
        Set elements = new HashSet();
        for (int i=0; i < els.length; i++) 
        {
        	elements.add(els[i]);
		}

        return elements;
    }

    /**
     * Draws a position from 0 to size-1 and walks the set's iteration order up to it, so each
     * element is equally likely; an empty set makes nextInt(0) throw IllegalArgumentException, and
     * -1 is only the starting value of the result.
     */
    public static int getRandomSetValue(Set<Integer> set)
    {
        int size = set.size();
        int item = CustomApplication.getGenerator().nextInt(size);
        int i = 0;
        int retVal = -1;
        
        for(int val : set)
        {
            if (i == item)
            {
                retVal = val;
                break;
            }
            i = i + 1;
        }
        
        return retVal;
    }
    
    /**
     * Quadratic Bezier interpolation between a start and an end position with the given control point.
     */
    public static float calculateNewPositionFromBezier(float lastPosition, float currentPosition, float oneThirdPositionOffset, float percentDone)
    {
    	// At percentDone 0 this gives lastPosition, at 1 currentPosition, and at 0.5 it gives
    	// 0.25*last + 0.5*control + 0.25*current.
    	return ((1.0f - percentDone) * (1.0f - percentDone) * lastPosition) + (2.0f * (1.0f - percentDone) * percentDone * oneThirdPositionOffset) + (percentDone * percentDone * currentPosition);
    }

    /**
     * Returns a when a uniform draw in [0,1) is at most percentChanceOfA, so 0.3 yields a about
     * 30% of the time and b otherwise.
     */
    public static int getRandomIntIn(float percentChanceOfA, int a, int b) {
        float rand = Utils.getRandomFloat(0.0f, 1.0f);

        if (rand <= percentChanceOfA) {
            return a;
        }
        else
        {
            return b;
        }
    }

    public static int getRandomIntIn(int a, int b) {
    	Random gen = CustomApplication.getGenerator();
    	return getRandomIntIn(gen, a, b);
    }
    
    public static int getRandomIntEx(int a, int b) {
    	Random gen = CustomApplication.getGenerator();
    	return getRandomIntEx(gen, a, b);
    }
    
    /**
     * Both bounds are inclusive: nextInt(b - a + 1) + a, so a=2, b=5 gives nextInt(4)+2 in 2..5; b
     * must be at least a, or nextInt throws.
     */
    public static int getRandomIntIn(Random generator, int a, int b) {
        return generator.nextInt((b - (a-1))) + a;
    }

    /**
     * Upper bound exclusive: a=2, b=5 gives nextInt(3)+2 in 2..4; b must be greater than a.
     */
    public static int getRandomIntEx(Random generator, int a, int b) {
        return generator.nextInt((b - a)) + a;
    }

    public static float getRandomFloatBetweenRanges(Random generator, float a1, float b1, float a2, float b2) {

        // Picks one of the two ranges with equal chance; the remainder by 2 leaves the 0 or 1 from
        // nextInt(2) unchanged.
        int rand = generator.nextInt(2) % 2;

        if(rand == 0)
        {
            return getRandomFloat(generator, a1, b1);
        }
        else
        {
            return getRandomFloat(generator, a2, b2);
        }
    }

    public static float getRandomFloat(Random generator, float min, float max) {
        // Uniform in [min, max), since nextFloat is in [0,1).
        return (generator.nextFloat() * (max - min)) + min;
    }

    public static float getRandomFloat(float start, float end) {
        return CustomApplication.getGenerator().nextFloat() * (end - start) + start;
    }

    public static float getMedianValue(float bottomValue, float topValue) {
        // Midpoint of the two values, e.g. 2 and 6 give 4; the order of the arguments does not
        // matter.
        return bottomValue + ((topValue - bottomValue) / 2.0f);
    }

    /**
     * Splits [firstFloat, lastFloat) into equal slots, one per weight, and gives a slot a draw's
     * chance equal to its weight. With weights {0.5, 0.3, 0.2} over 0..3, the slot edges are
     * 0,1,2,3; a draw of 0.6 clears the first threshold (1-0.5=0.5) and lands in [0,1), a draw of
     * 0.3 clears 0.2 and lands in [1,2). If the weights sum below 1, a draw under the leftover
     * threshold matches no slot and -1 is returned.
     */
    public static float getWeightedRandomFloat(float[] percentChance, float firstFloat, float lastFloat) {

        float retVal = -1;

        float stepValue = (lastFloat - firstFloat) / percentChance.length;

        float[] rangePoints = new float[percentChance.length + 1];

        for (int i = 0; i < rangePoints.length; i++) {
            rangePoints[i] = (i * stepValue) + firstFloat;
        }

        float rand = CustomApplication.getGenerator().nextFloat();

        float pointingStone = 1;

        for (int i = 0; i < percentChance.length; i++) {
            pointingStone -= percentChance[i];

            if (rand >= pointingStone) {
                retVal = Utils.getRandomFloat(rangePoints[i], rangePoints[i + 1]);
                break;
            }
        }

        return retVal;
    }

    /**
     * colorValue must have at least four slots, in r, g, b, a order.
     */
    public static void fillColorArray(float[] colorValue, float r, float g, float b, float a) {
        colorValue[0] = r;
        colorValue[1] = g;
        colorValue[2] = b;
        colorValue[3] = a;
    }

    public static float[] getRandomLeafColor(Random gen) {

        // nextInt(3) is 0 to 2, so this picks COLOR_LEAF_LIGHT, COLOR_LEAF_MEDIUM or
        // COLOR_LEAF_DARK with equal chance.
        int choose = gen.nextInt(3) + Utils.COLOR_LEAF_LIGHT;

        return Utils.colorToRGB(choose);
    }

    /**
     * Copies the three channels from colorToRGB and sets alpha to 1, so COLOR_RED becomes {1, 0,
     * 0, 1}.
     */
    public static float[] colorToRGBA(int color) {

        float[] RGBColor = new float[4];

        float[] rgb = Utils.colorToRGB(color);

        for(int i=0; i<RGBColor.length; i++) {
            if(i == 3) { 
                RGBColor[i] = 1.0f; 
                break;
            }
            else
            {
                RGBColor[i] = rgb[i];
            }
        }

        return RGBColor;
    }

    /**
     * rgb needs at least three entries; only the first three are read, and alpha is always 1.
     */
    public static float[] rgbToRgba(float[] rgb) {

        float[] RGBColor = new float[4];

        for(int i=0; i<RGBColor.length; i++) {
            if(i == 3) { 
                RGBColor[i] = 1.0f; 
                break;
            }
            else
            {
                RGBColor[i] = rgb[i];
            }
        }

        return RGBColor;
    }

    /**
     * An unknown code falls to the empty default and leaves the fresh array at zeros, the same
     * black as COLOR_NONE.
     */
    public static float[] colorToRGB(int color) {
        float[] RGBColor = new float[3];
        switch (color) {
            case COLOR_WHITE:
            {
                RGBColor[0]=1f;
                RGBColor[1]=1f;
                RGBColor[2]=1f;
                break;
            }
            case COLOR_GRAY:
            {
                RGBColor[0]=0.5f;
                RGBColor[1]=0.5f;
                RGBColor[2]=0.5f;
                break;
            }
            case COLOR_RED:
            {
                RGBColor[0]=1f;
                RGBColor[1]=0f;
                RGBColor[2]=0f;
                break;
            }
            case COLOR_ORANGE:
            {
                RGBColor[0]=1f;
                RGBColor[1]=0.64f;
                RGBColor[2]=0f;
                break;
            }
            case COLOR_YELLOW:
            {
                RGBColor[0]=1f;
                RGBColor[1]=1f;
                RGBColor[2]=0f;
                break;
            }
            case COLOR_GREEN:
            {
                RGBColor[0]=0f;
                RGBColor[1]=1f;
                RGBColor[2]=0f;
                break;
            }
            case COLOR_BLUE:
            {
                RGBColor[0]=0f;
                RGBColor[1]=0f;
                RGBColor[2]=1f;
                break;
            }
            case COLOR_PINK:
            {
                RGBColor[0]=1f;
                RGBColor[1]=0.41f;
                RGBColor[2]=0.7f;
                break;
            }
            case COLOR_PURPLE:
            {
                RGBColor[0]=0.62f;
                RGBColor[1]=0.12f;
                RGBColor[2]=0.85f;
                break;
            }
            case COLOR_LEAF_LIGHT:
            {
                RGBColor[0]=0.99f;
                RGBColor[1]=0.72f;
                RGBColor[2]=0.23f;
                break;
            }
            case COLOR_LEAF_MEDIUM:
            {
                RGBColor[0]=0.65f;
                RGBColor[1]=0.2f;
                RGBColor[2]=0.01f;
                break;
            }
            case COLOR_LEAF_DARK:
            {
                RGBColor[0]=0.22f;
                RGBColor[1]=0.015f;
                RGBColor[2]=0.01f;
                break;
            }
            case COLOR_NONE:
            {
                RGBColor[0]=0.0f;
                RGBColor[1]=0.0f;
                RGBColor[2]=0.0f;
                break;
            }
            default:
            {
            }
        }
        return RGBColor;
    }

    /**
     * Elapsed time is the current frame start minus frameUpdateMillis. Up to interval it is
     * returned as a fraction (250 ms of a 1000 ms interval gives 0.25), and beyond it the result
     * is held at 1.
     */
    public static float getPercentDone(long frameUpdateMillis, float interval)
    {
    	if((LiveWallpaperService.currentFrameStartTime - frameUpdateMillis) <= interval)
    	{
            return (LiveWallpaperService.currentFrameStartTime - frameUpdateMillis) / interval;
    	}

    	return 1.0f;
    }

    /**
     * GET_ACTIVITIES also fills the activities list of the returned PackageInfo;
     * NameNotFoundException reaches the caller.
     */
    public static PackageInfo getPackageInfoFromInstalledApp(String packagename) throws PackageManager.NameNotFoundException {
    	final PackageManager pm = CustomApplication.getContext().getPackageManager();
    	return pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
    }

    public static boolean hardwareTelephonyFeatureAvailable() {
    	return CustomApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
    
    /**
     * Returns null when the package is not installed or the lookup fails.
     */
    public static String getAppVersionName(String packagename)
    {
    	if(Utils.isPackageInstalled(packagename)) {
	    	try
	    	{
	    		PackageInfo info = Utils.getPackageInfoFromInstalledApp(packagename);
				return info.versionName;
			}
	    	catch (PackageManager.NameNotFoundException e)
	    	{
				e.printStackTrace();
			}
    	}

    	return null;
    }

    /**
     * A boxed Integer so that null can mean not installed or lookup failed.
     */
    public static Integer getAppVersionCode(String packagename)
    {
    	if(Utils.isPackageInstalled(packagename)) {
    		try
	    	{
	    		PackageInfo info = Utils.getPackageInfoFromInstalledApp(packagename);
	    		return info.versionCode;
			}
	    	catch (PackageManager.NameNotFoundException e)
	    	{
				e.printStackTrace();
			}
    	}

    	return null;
    }
    
     /**
     *
     * Converts a long into readable break down of time. e.g 10 days 5 hours
     *
     * @param duration duration in ms
     * @return converted duration
     */
    public static String getDurationBreakdown(long duration) {
        // Zero is allowed and gives "0ms".
        if (duration < 0) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }

        // Each unit is the whole count of that unit left over after the larger ones, and days wrap
        // at 365.
        int millis = (int) duration % 1000;
        int seconds = (int) (duration / (1000)) % 60;
        int minutes = (int) ((duration / (1000 * 60)) % 60);
        int hours = (int) ((duration / (1000 * 60 * 60)) % 24);
        int days = (int) ((duration / (1000 * 60 * 60 * 24)) % 365);

        StringBuilder sb = new StringBuilder();
        boolean somethingAppended = false;

        // Only nonzero units are written, each followed by a space. 90061001 ms gives "1 day 1
        // hour 1 minute 1 second ", and the milliseconds appear only when every larger unit is
        // zero, e.g. 500 gives "500ms".
        if (days > 0) {
            sb.append(days);
            sb.append(getPluralOrSingle(days, " day ", " days "));
            somethingAppended = true;
        }
        if (hours > 0) {
            sb.append(hours);
            sb.append(getPluralOrSingle(hours," hour ", " hours "));
            somethingAppended = true;
        }
        if (minutes > 0) {
            sb.append(minutes);
            sb.append(getPluralOrSingle(minutes," minute ", " minutes "));
            somethingAppended = true;
        }
        if (seconds > 0) {
            sb.append(seconds);
            sb.append(getPluralOrSingle(seconds," second ", " seconds "));
            somethingAppended = true;
        }
        if (!somethingAppended) {
            sb.append(millis);
            sb.append("ms");
        }

        return sb.toString();
    }

    private static String getPluralOrSingle(int num, String single, String plural) {
        if (num == 1) {
            return single;
        } else {
            return plural;
        }
    }
    
	public static File getInternalDir()
	{
		return CustomApplication.getContext().getFilesDir();
	}
	
	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}
	
	/**
	 * Empties a directory first, going down into subdirectories, because File.delete only removes
	 * empty directories. Only the result of deleting the top path is returned, so a child that
	 * could not be removed shows up as false.
	 */
	public static boolean deleteFile(File path) {

		if( path.exists() && path.isDirectory() )
		{
			File[] files = path.listFiles();

			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteFile(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}

		return path.delete();
	}
	
	/**
	 * No active network yields null here and so false; a network still connecting counts as
	 * online.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) CustomApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if(networkInfo != null) {
			return networkInfo.isConnectedOrConnecting();
		}

		return false;
	}
	
	public static boolean isSdCardMounted() {
		// A read-only mount also counts, so writes can still fail when this returns true.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
	}
	
	public static boolean fileExists(String filePath)
	{
		File file = new File(filePath);

		return file.exists();
	}
	
	public static boolean canRead(String filePath)
	{
		File file = new File(filePath);
		
		return file.exists() && file.canRead();
	}
	
	public static void copyFile(File src, File dst) throws IOException
	{
		// Opening the output stream truncates dst, so copying a file onto itself would empty the
		// source first.
		if(src.equals(dst))
			return;
		
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = null;
	    try
	    {
	        outChannel = new FileOutputStream(dst).getChannel();
	        // The whole source is handed over in one transferTo call, and both channels are closed
	        // even if the copy throws.
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    finally
	    {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }
	}
	
	/**
	 * Copies in 1 KB blocks until end of stream, and always closes both streams, so callers must
	 * not use them afterwards.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException
	{
        byte[] buf = new byte[1024];
        int len;
        
        try
        {
        	while ((len = in.read(buf)) != -1)
        	    out.write(buf, 0, len);
        }
        finally
        {
            in.close();
            out.flush();
            out.close();
        }
	}
	
	/**
	 * Returns null if the asset cannot be opened or read; line breaks are dropped by
	 * readStreamToString.
	 */
	public static String readAssetFile(String assetfileName)
	{
		AssetManager am = CustomApplication.getContext().getAssets();
		String response = null;
		
		try (InputStream is = am.open(assetfileName))
		{
			response = readStreamToString(is);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Reads from the app's internal files directory; null on any I/O error, including a missing
	 * file.
	 */
	public static String readInternalFile(String fileName)
	{
		String response = null;

		try (InputStream is = CustomApplication.getContext().openFileInput(fileName))
		{
			response = readStreamToString(is);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * readLine strips line terminators and lines are joined with nothing between them, so "a\nb"
	 * comes back as "ab"; the stream is left open for the caller to close.
	 */
	public static String readStreamToString(InputStream stream) throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		StringBuilder total = new StringBuilder();
		String line;

		while((line = br.readLine()) != null)
		{
	        total.append(line);
	    }
		
		return total.toString();
	}
	
	/**
	 * The name is used as a path as given, and an existing file is overwritten. The returned File
	 * points at that path whether or not the write succeeded; errors are only printed.
	 */
	public static File writeStringToExternalFile(String fileName, String string)
	{
		FileWriter writer = null;
		
		try
		{
			writer = new FileWriter(new File(fileName));
			writer.write(string);
			writer.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (writer != null)
					writer.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return new File(fileName);
	}
	
	/**
	 * Unlike readStreamToString, this ends every line with '\n', so "a\nb" reads as "a\nb\n". A
	 * missing or unreadable file gives whatever was read so far, often an empty string, with no
	 * error.
	 */
	public static String readStringFromExternalFile(String fileName)
	{
		StringBuilder text = new StringBuilder();
		
	    try (BufferedReader br = new BufferedReader(new FileReader(new File(fileName))))
	    {
	        String line;

	        while ((line = br.readLine()) != null)
	        {
	            text.append(line);
	            text.append('\n');
	        }
	    }
	    catch (IOException e)
	    {}
	    
	    return text.toString();
	}
	
	/**
	 * Writes into the given directory, truncating any existing file, and returns that File even
	 * when writing failed; errors are only printed.
	 */
	public static File writeStringToFile(File directory, String fileName, String string)
	{
		FileOutputStream fos = null;
		OutputStreamWriter writer = null;
		File file = null;
		
		try
		{
			file = new File(directory, fileName);

			if(!file.exists())
				file.createNewFile();

			fos = new FileOutputStream(file);
			writer = new OutputStreamWriter(fos);
			
			writer.write(string);
			writer.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (writer != null)
					writer.close();
				if (fos != null)
					fos.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return file;
	}
	
	public static File writeStringToFile(String fileName, String string)
	{
		FileOutputStream fos = null;
		OutputStreamWriter writer = null;
		
		try
		{
			// MODE_PRIVATE replaces any existing file of that name. The returned File points into
			// the internal files directory even if writing failed, and then no file is left there.
			fos = CustomApplication.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			writer = new OutputStreamWriter(fos);
			
			writer.write(string);
			writer.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A partly written file is removed, so that it is not taken for the whole content.
			CustomApplication.getContext().deleteFile(fileName);
		}
		finally
		{
			try
			{
				if (writer != null)
					writer.close();
				if (fos != null)
					fos.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return new File(getInternalDir(), fileName);
	}
	
	/**
	 * Writes to "temp_" plus the name first and replaces the real file only when the temporary
	 * file has content and is readable. An empty string gives a zero-length temporary file, which
	 * is logged, left in place, and reported as false.
	 */
	public static boolean writeStringToFileSafely(String fileName, String string)
	{
		boolean retVal = false;

		try {
			File tmpFile = writeStringToFile("temp_" + fileName, string);

			if(tmpFile.length() > 0)
			{
				if(tmpFile.canRead())
				{
					File internalfile = new File(Utils.getInternalDir(), fileName);
					// The old file is removed before the copy, and the temporary file only after
					// the copy returns.
					if(internalfile.exists()) {
						internalfile.delete();
					}

					Utils.copyFile(tmpFile, internalfile);
					tmpFile.delete();

					retVal = true;
				}
			}
			else
			{
				Log.i(LOGTAG, "received content is " + tmpFile.length() + "b");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * False both when no zip file exists and when deleting it fails.
	 */
	public static boolean removeContentZipfile() {
		boolean retVal = false;
		File f = new File(Prefs.ZIPPED_CONTENT_PATH);

		if(f.exists()) {
			retVal = f.delete();
		}
		
		return retVal;
	}
	
	public static boolean contentExists()
	{
    	// list() is null when the path is missing or not a directory, so true means a directory
    	// with at least one entry.
    	File f = new File(Prefs.CONTENT_ROOT);
    	String[] files = f.list();

    	return (files != null && files.length > 0);
	}

    public static void createExternalFiles() throws IOException
	{
    	// The root is created before its children. The .nomedia path is built by plain
    	// concatenation, so EXTERNAL_STORAGE_ROOT must end with a separator.
    	createNewDir(Prefs.EXTERNAL_STORAGE_ROOT);
    	createNewDir(Prefs.CONTENT_ROOT);
		createNewFile(Prefs.EXTERNAL_STORAGE_ROOT + ".nomedia");
		
		File publicRingtonesPath = new File(Prefs.PUBLIC_RINGTONES_PATH);
		
		// A plain file at the ringtones path would stop mkdirs, so it is removed first.
		if(!publicRingtonesPath.isDirectory() && publicRingtonesPath.isFile())
		{
			publicRingtonesPath.delete();
		}
		
		createNewDir(Prefs.PUBLIC_RINGTONES_PATH);
	}
	
	/**
	 * False both when the directory already exists and when mkdirs fails; missing parents are
	 * created too.
	 */
	public static boolean createNewDir(String path) throws IOException
	{
		boolean created = false;

		File dir = new File(path);
		if( !dir.exists() )
		{
			created = dir.mkdirs();
		}

		return created;
	}
	
	/**
	 * False both when the file already exists and when it could not be created.
	 */
	public static boolean createNewFile(String path) throws IOException
	{
		boolean created = false;
		
		File file = new File(path);
		if( !file.exists())
		{
			created = file.createNewFile();
		}

		return created;
	}

	/**
	 * Flags 0 asks for no extra detail; only NameNotFoundException is turned into false.
	 */
	public static boolean isPackageInstalled(String packagename) {
		PackageManager pm = CustomApplication.getContext().getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packagename, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;
	}
	
	public static boolean isPackageRunning(String packagename) {
		boolean isRunning = false;

		ActivityManager am = (ActivityManager) CustomApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Only the five most recent tasks are checked, by the package of each task's base
		// activity.
		List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(5);

		for (int i = 0; i < alltasks.size(); i++) {
			ActivityManager.RunningTaskInfo tempTask = alltasks.get(i);

			if (tempTask.baseActivity.getPackageName().equals(packagename)) {
				isRunning = true;
				break;
			}
		}

		return isRunning;
	}
	
	/**
	 * Uses raw pixels, not density-independent units, and both sides must reach 600, so
	 * orientation does not matter; 720x1280 is large but not extra large.
	 */
	public static boolean isLargeDevice(Context context) {

		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		return (width >= 600 && height >= 600);
	}
	
	public static boolean isXlargeDevice(Context context) {

		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		return (width >= 800 && height >= 800);
	}
	
	/**
	 * True only on API 14 or later when one of the two launcher packages is installed and one of
	 * them is among the running tasks. The running check looks at both packages, whichever one was
	 * found installed.
	 */
	public static boolean homescreenProbablyHasGoogleSearchBar() {

		boolean retVal = false;
		boolean isGoogleLauncherInstalled = false;
		boolean isGoogleLauncherRunning = false;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if(Utils.isPackageInstalled(Utils.LAUNCHER_PACKAGENAME))
				isGoogleLauncherInstalled = true;
			else
			{
				if(Utils.isPackageInstalled(Utils.LAUNCHER2_PACKAGENAME))
					isGoogleLauncherInstalled = true;
			}

			if(isGoogleLauncherInstalled)
			{
				if(Utils.isPackageRunning(Utils.LAUNCHER_PACKAGENAME))
					isGoogleLauncherRunning = true;
				else
				{
					if(Utils.isPackageRunning(Utils.LAUNCHER2_PACKAGENAME))
						isGoogleLauncherRunning = true;
				}

				if(isGoogleLauncherRunning)
					retVal = true;
			}
		}

		return retVal;
	}
	
	/**
	 * Shuffle an array
	 */
	public static <T> void shuffle( T[] a )
	{
		// Fisher-Yates from the end: each step swaps slot i-1 with a random slot j in 0..i-1.
		// Arrays of length 0 or 1 are left as they are. Math.random is used, so
		// CustomApplication's generator has no effect on the order.
		for( int i = a.length; i > 1; i-- )
		{
			int j; 
			T temp; 
			temp = a[i - 1];
			j = ( int )( Math.random() * i ); 
			a[i - 1] = a[j]; 
			a[j] = temp; 
		}
	}
	
	public static ChoosePurchaseTypeDialogListviewEntry[] reverse(ChoosePurchaseTypeDialogListviewEntry[] arr) {
		  // The list is backed by arr, so reversing it also reverses arr itself.
		  List<ChoosePurchaseTypeDialogListviewEntry> list = Arrays.asList(arr);
		  Collections.reverse(list);

		  return (ChoosePurchaseTypeDialogListviewEntry[]) list.toArray();
		}
	
	/**
	 * The parameter hides the class's LOGTAG. The text is logged in pieces of MAX_LOG_CHAR_SIZE
	 * characters: 2500 characters give pieces 0-1000, 1000-2000 and 2000-2500. A length that is an
	 * exact multiple, such as 2000, also logs a final empty piece.
	 */
	public static void logLongString(String LOGTAG, String string) {
		for (int i = 0; i <= string.length() / MAX_LOG_CHAR_SIZE; i++) {
			int start = i * MAX_LOG_CHAR_SIZE;
			int end = (i + 1) * MAX_LOG_CHAR_SIZE;
			end = end > string.length() ? string.length() : end;
			Log.v(LOGTAG, string.substring(start, end));            
		}
	}
}
