/*
 * Static number helpers for display and unit conversion: percent formatting and parsing,
 * locale-aware string parsing, feet and inches to centimetres and back, pattern-based formatting,
 * rounding to a number of decimal places and an in-place quicksort of int arrays. None of them
 * keeps state, so calls may come in any order.
 */
package com.cyrobex.tdlink.o2.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class MathUtils 
{
    /**
     * Patterns for convertValueToString: "###" and "##" print whole numbers, "#0.0" and "##0.0"
     * one fraction digit.
     */
    public static final String PATTERN_1 = "###";
    public static final String PATTERN_2 = "#0.0";
    public static final String PATTERN_3 = "##";
    public static final String PATTERN_4 = "##0.0";

    
	/**
	 * Example: 0.456 with scale 0 formats as "45%" under FLOOR and parses to 45. A positive scale
	 * leaves a decimal point, and values of 10 or more get a grouping comma, either of which makes
	 * parseInt throw NumberFormatException.
	 */
	public static int convertPercentToInt(double value, int scale)
	{
		String percentStr = convertPercentToString(value, scale, false);
		
		return Integer.parseInt(percentStr);
	}
	
	public static String convertPercentToString(double value, int scale, boolean withPercentSign)
	{
		// Locale.US keeps '.' and ',' fixed whatever the device locale; FLOOR drops extra digits,
		// so 0.12345 with scale 2 gives "12.34%".
		NumberFormat numberFormat = NumberFormat.getPercentInstance(Locale.US);
		numberFormat.setRoundingMode(RoundingMode.FLOOR);
		
		if (scale > 0)
		{
			numberFormat.setMaximumFractionDigits(scale);
			numberFormat.setMinimumFractionDigits(scale);
		}
		else
		{
			// This setting affects parsing only; output keeps the percent format's default of no
			// fraction digits.
			numberFormat.setParseIntegerOnly(true);
		}
		
		String percentStr = numberFormat.format(value);			
		if (!withPercentSign)
		{
			percentStr = percentStr.replace("%", "");			
		}
		
		return percentStr;
	}
	
	
	public static double convertStringToValue(String value)
	{
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
		
		try
        {
            Number num = numberFormat.parse(value);
            
            return num.doubleValue();
        }
        catch(Exception localException) {
            
        }
		
		// Returned for input that can't be parsed, including null.
		return -1.0;		
	}
	
	public static int convertImperialToMetric(int feet, int inch)
    {
        // Example: 5 ft 10 in is 70 in, times 2.54 is 177.8, rounded to 178 cm.
        double totalInch = (feet * 12) + inch;
        double metric = MathUtils.round(totalInch * 2.54, 0);  // 公分
        
        return (int)metric;
    }
    
    
    public static HashMap<String, Integer> convertMetricToImperial(int cm)
    {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        
        // Both parts are truncated: 178 cm is 5.84 ft, so 5 ft, and the 25.6 cm left over is 10.08
        // in, so 10 in.
        double feet = cm / 30.48;   // 1 foot = 30.48 cm
        double takeFeet = (int)feet; // 取出feet
        
        double remainingCm = cm % 30.48; // 剩下公分 1 inch = 2.54 cm
        double takeInches = (int)(remainingCm / 2.54);
        
        result.put("FT", (int)takeFeet);
        result.put("IN", (int)takeInches);
        
        return result;
    }
	
	public static String convertValueToString(double value, String pattern)
	{
	    NumberFormat numberFormat = new DecimalFormat(pattern);
	    // HALF_UP rounds ties away from zero, so 2.25 with "#0.0" gives "2.3".
	    numberFormat.setRoundingMode(RoundingMode.HALF_UP);
	    
	    return numberFormat.format(value);
	}
	
	public static void quick(int[] numArr)
    {
        sort(numArr, 0, numArr.length - 1);
    }
	
	   public static double round(double value, int scale)
	    {
	        if (scale > 0) {
	            // Adding 0.5 before the cast to long rounds: 1.236 at scale 2 is 123.6 + 0.5,
	            // truncated to 124, giving 1.24.
	            return (long)((MathUtils.pow10(scale) * value) + 0.5) / MathUtils.pow10(scale);
	        } else if (scale == 0) {
	            return Math.round(value);
	        } else {
	            throw new RuntimeException("scale parameter must be positive or zero");
	        }

	        
	    }
	   
	    private static double pow10(int scale)
	    {
	        return Math.pow(10.0D, scale); 
	    }
	    
	/**
	 * Partitions around arr[i]. left scans right for values not smaller, right scans left for values
	 * not larger, and out-of-place pairs are swapped. When the scans meet, the pivot moves to
	 * right, then each side is sorted.
	 */
	private static void sort(int[] arr, int i, int j)
    {
        if (i < j) {
            // right starts one past j and left at i, so the first steps inspect arr[j] and arr[i +
            // 1].
            int right = j + 1;
            int left = i;
            
            while (true)
            {
                // advance left to the next value not smaller than the pivot arr[i]
                while (left + 1 < arr.length)
                {
                    left++;
                    if (arr[left] >= arr[i])
                        break;
                }
                
                // move right back to the next value not larger than the pivot
                while ((right - 1) > -1)
                {
                    right--;
                    if (arr[right] <= arr[i])
                        break;
                }
                
                // Example: [3,1,4,2] first swaps 4 and 2, then the scans cross with right at index
                // 2, and the pivot 3 moves there giving [2,1,3,4] before both sides recurse.
                if (left >= right) {
                    swap(arr, i, right);
                    sort(arr, i, right - 1);
                    sort(arr, right + 1, j);
                    return;
                }
                swap(arr, left, right);
            }
        }
    }
	
    private static void swap(int[] arr, int i, int j)
    {
        int temp = arr[i];
        arr[i] = arr[j];
        arr[j] = temp;
    }
    
    public static double calcPercent(double value, double full) 
    {
    	double result = 0.0;
        
        // Returns a fraction, not a percentage: 45 of 60 gives 0.75; a zero or negative value or
        // total gives 0.0, which also avoids dividing by zero.
        if (value <= 0.0 || full <= 0.0) 
        {
            return result;
        }
        
        result = value / full;

        return result;
    }
}
