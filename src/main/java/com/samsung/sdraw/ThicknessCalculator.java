/*
 * Computes the stroke width for each new sample of a StrokeSprite from its speed and pressure.
 * computeWidth turns the movement and the pressure into two factors, using the sprite's ranges and
 * type. It combines them according to the sprite's thickness parameter, scales the result by the
 * base stroke width, and then limits how far the width may move from the last sample. setSprite
 * must be called first, because every step reads the sprite and the base width it records. When
 * the sprite records histograms, clamped speeds and pressures are counted in two maps that persist
 * across setSprite calls.
 */
package com.samsung.sdraw;

import java.util.TreeMap;

class ThicknessCalculator
{
	private StrokeSprite sprite;
	
	public TreeMap<Float, Integer> speedHistogram;
	public TreeMap<Float, Integer> pressureHistogram;
	/**
	 * Stroke width of the sprite's paint, read once in setSprite; each computed width is a
	 * multiple of it before smoothing.
	 */
	private float baseWidth;
	private StrokeSprite.ThicknessParameter thicknessParameter;
	
	public void setSprite(StrokeSprite sprite){
		this.sprite = sprite;		
		this.thicknessParameter = this.sprite.getThicknessParameter();
		
		baseWidth = this.sprite.getPaint().getStrokeWidth();
		if(this.sprite.isRecordingHistogram()){
			if(speedHistogram == null){
				speedHistogram = new TreeMap<Float, Integer>();
			}
			if(pressureHistogram == null){
				pressureHistogram = new TreeMap<Float, Integer>();
			}
		}		
	}
	
	public float computeWidth(float speedX, float speedY, long interval, float pressure){
		float speed = this.computeSpeedFactor(speedX, speedY, interval);
		float press = this.computePressureFactor(pressure);
		float width = smoothWidth(speed, press, speedX, speedY);
		
		return width;
	}
	
	private float applyThicknessParameter( float speedFactor, float pressureFactor)
	{
		float resultFactor = 0.0f;
	
		switch(thicknessParameter)
		{
	        case Speed:
	        	resultFactor = speedFactor;
	            break;
	        case Pressure:
	        	resultFactor = pressureFactor;
	            break;
	        // Zenbrush mixes the factors by speed: below 0.35 only pressure counts, below 0.7
	        // pressure weighs three times as much as speed, and above that the two count equally.
	        // Example: speed 0.5 and pressure 1.0 give (0.25 + 1.5) / 2 = 0.875.
	        case SpeedAndPressure:
	        	if(sprite.getType() == StrokeSprite.Type.Zenbrush)
	        	{
	        		if(speedFactor < 0.35)
	        			resultFactor = pressureFactor;
	        		else if(speedFactor < 0.7)
	        			resultFactor = (speedFactor*0.5f + pressureFactor*1.5f)/2.0f;
	        		else
	        			resultFactor = (speedFactor + pressureFactor)/2f;
	        	}
	        	else
	        	{
	        		resultFactor = (speedFactor + pressureFactor)/2f;
	        	}
	            break;
	        case Constant:
	        	resultFactor = 1.0f;
	        	break;
	    }
		
		return baseWidth * resultFactor;
	}

	private float smoothWidth(float speedFactor, float pressureFactor, float speedX, float speedY)
	{
		float width = 0, diff = 0, thicknessLimit = 1;
		float smoothFactor = 0.5f;		
		
		if(this.sprite.getSamples().size() == 0)
		{
			// first sample of the stroke: use fixed factors
			if(pressureFactor > sprite.getPressureRange()[1]*0.6f + sprite.getPressureRange()[2]*0.4f)
			{
				speedFactor = 0.6f;
			}
			else
			{
				if(sprite.getType() != StrokeSprite.Type.Brush)
				{
					speedFactor = 0.5f;
					pressureFactor = 0.5f;
				}
				else
				{
					speedFactor = 0.4f;
					pressureFactor = 0.4f;
				}
			}
			
			width = applyThicknessParameter(speedFactor, pressureFactor);
		}
		else
		{	
			// Zenbrush lets the width change by a tenth of the movement per sample, at most 20;
			// other types change by at most 1. Example: movement 50, 120 gives 130 / 10 = 13.
			if(sprite.getType() == StrokeSprite.Type.Zenbrush)
			{				
				thicknessLimit = (float)Math.sqrt(speedX*speedX+speedY*speedY)/10.0f;
				if(thicknessLimit > 20)
					thicknessLimit = 20;
			}

			float lastSampleWidth = sprite.getLastWidth();
			width = applyThicknessParameter(speedFactor, pressureFactor);
			
			// The new width is the average of the last width and the target, kept within
			// thicknessLimit of the last width. Example: last 10 and target 14 give 12, which is 2
			// away, so a limit of 1 yields 11. A shrinking width whose last value is below the
			// limit drops by 0.5 instead.
			float nowThickness = (lastSampleWidth + width) / 2;
			diff = Math.abs(lastSampleWidth - nowThickness);
			if (diff > thicknessLimit) {
				int dir = lastSampleWidth > nowThickness ? -1 : 1;
				nowThickness = lastSampleWidth + dir * thicknessLimit;
			} else if (lastSampleWidth > nowThickness && lastSampleWidth < thicknessLimit) {
				nowThickness = lastSampleWidth - smoothFactor;
			}
			width = nowThickness;
		}
		
		// The width never goes below the larger of 1 and a tenth of the paint's stroke width; with
		// stroke width 30 the floor is 3.
		width = Math.max(Math.max(1, sprite.getPaint().getStrokeWidth()/10.0f), width);
		return width;
	}
	
	private float computeSpeedFactor(float dist_X, float dist_Y, long interval){
		
		// No movement returns 0.1 and leaves the sprite's current speed factor and the histogram
		// untouched.
		float result = 0.1f;
		
		if(dist_X != 0.0f || dist_Y != 0.0f){

			float distanceBetweenPoints = (float)Math.sqrt(dist_X*dist_X+dist_Y*dist_Y);
			
			float[] speedRange = sprite.getSpeedRange();
			float minSpeed = speedRange[0];
			float slowSpeed = speedRange[1];
			float fastSpeed = speedRange[2];
			float maxSpeed = speedRange[3];
			
			// The distance is clamped to the speed range and used as the speed, so a larger
			// distance per sample counts as a faster stroke.
			float invSpeed = (float)Math.max(minSpeed, 
					Math.min(distanceBetweenPoints, maxSpeed ));

 
			// Zenbrush gives 1 when slow, 0.6 at medium speed, and falls linearly from 0.6 to 0.1
			// between fastSpeed and maxSpeed.
			if(sprite.getType() == StrokeSprite.Type.Zenbrush){
				
				if(invSpeed < slowSpeed)
					result = 1;
				else if(invSpeed < fastSpeed)
					result = 0.6f;
				else
				{
					result = 0.5f - ((invSpeed -fastSpeed)/(maxSpeed - fastSpeed)) * 0.5f;
					result += 0.1f;
					
				}
			}
			else
			{
				// Other types keep a factor of 1 up to fastSpeed, then fall linearly to 0.2 at
				// maxSpeed. Example: fast 10, max 30 and distance 20 give 0.8 - 0.4 + 0.2 = 0.6.
				if(invSpeed < slowSpeed)
					result = 1;
				else if(invSpeed < fastSpeed)
					result = 1;
				else
				{
					result = 0.8f - ((invSpeed -fastSpeed)/(maxSpeed - fastSpeed)) * 0.8f;
					result += 0.2F;
					
				}
							
			}				
			
			if(this.sprite.isRecordingHistogram() && speedHistogram != null){
				// Keys are truncated to two decimals, so 12.3456 is counted under 12.34.
				float key = invSpeed * 100;
				key = (int)key/100f;
				int count = 0;
				if(speedHistogram.containsKey(key)){
					count = speedHistogram.get(key);
				}
				count++;
				speedHistogram.put(key	, count);
			}
			sprite.currentSpeedFactor = result;
		}
		
		return result;
	}
	
	private float computePressureFactor(float pressure){
	
		// Zero pressure returns 0.1; hand input returns a fixed factor per type without using the
		// pressure range.
		float result = 0.1f;
		if(pressure !=0){
			if(this.sprite.getInputMethod() == StrokeSprite.InputMethod.Hand){
				return sprite.getType() == StrokeSprite.Type.Brush ? 1.2f : sprite.getType() == StrokeSprite.Type.Zenbrush ? 0.9f : 1.0f;
			}
			else
			{
				float[] pressureRange = sprite.getPressureRange();
				float minPressure = pressureRange[0];
				float lowPressure = pressureRange[1];
				float midPressure = pressureRange[2];
				float maxPressure = pressureRange[3];
				
				// After clamping, each type maps pressure piecewise linearly through the low and
				// mid points. Example for other types with range 0, 0.2, 0.5, 1: pressure 0.35
				// gives 0.9 + 0.1 * 0.15 / 0.3 = 0.95.
				pressure = Math.max(minPressure, Math.min(maxPressure, pressure));
				if(sprite.getType() == StrokeSprite.Type.Brush)
				{
					if(pressure < lowPressure)
					{
						result = 0.6F +((pressure-minPressure)/(lowPressure - minPressure)) * 0.3f;
					}
					else if(pressure < midPressure)
					{
						result = 0.9F + 0.1f *((pressure-lowPressure)/(midPressure-lowPressure));
					}
					else
					{
						result = 1.0f + ((pressure-midPressure)/(maxPressure-midPressure)) * 0.3f;
					}
				}
				else if(sprite.getType() == StrokeSprite.Type.Zenbrush)
				{					
					if(pressure < lowPressure)
						result = 0.05f +((pressure-minPressure)/(lowPressure - minPressure)) * 0.7f;
					else if(pressure < midPressure)
						result = 0.8f + ((pressure-lowPressure)/(midPressure-lowPressure)) * 0.3f;
					else
						result = 1.0f + ((pressure-midPressure)/(maxPressure-midPressure)) * 0.3f;
				}
				else
				{
	                if(pressure < lowPressure)
	                    result = 0.1f +((pressure-minPressure)/(lowPressure - minPressure)) * 0.5f;
	                else if(pressure < midPressure)
	                    result = 0.9f + 0.1f *((pressure-lowPressure)/(midPressure-lowPressure));
	                else
	                    result = 1.0f + ((pressure-midPressure)/(maxPressure-midPressure)) * 0.2f;
				}			
				
				// The clamped pressure is counted under the same two-decimal key as the speed
				// histogram.
				if(this.sprite.isRecordingHistogram() && pressureHistogram != null){
					float key = pressure  * 100;
					key = (int)key/100f;
					int count = 0;
					if(pressureHistogram.containsKey(key)){
						count = pressureHistogram.get(key);
					}
					count++;
					pressureHistogram.put(key, count);
				}
			}
		}

		return result;
	}
}
