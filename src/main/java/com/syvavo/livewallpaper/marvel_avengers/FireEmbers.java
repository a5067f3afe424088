package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds NUM_EMBERS embers, 4 layers of 8 = 32, stored in consecutive blocks per layer so they can
 * be drawn between other scene layers.
 */
public class FireEmbers extends Sprite
{
	public final static int EMBERS_PER_LAYER = 8;
	
	public final static int NUM_LAYERS = 4;
	public final static int NUM_EMBERS = FireEmbers.NUM_LAYERS*FireEmbers.EMBERS_PER_LAYER;
	
	/**
	 * Layer numbers select blocks of the list. L_FAR_BG covers 0-7, L_BG 8-15, L_MG 16-23 and L_FG
	 * 24-31.
	 */
	public final static int L_FAR_BG = 0;
	public final static int L_BG = 1;
	public final static int L_MG = 2;
	public final static int L_FG = 3;
	
	public List<FireEmber> mFireEmbers = null;
	
	public FireEmbers(Context context, ResourceManager rm, Random gen) 
	{
		super(context, rm, gen);
		
		//Set up mFireEmbers
        mFireEmbers = new ArrayList<FireEmber>(FireEmbers.NUM_EMBERS);
		
		for (int i=0; i<FireEmbers.NUM_EMBERS; i++)
		{			
			FireEmber tempFireEmber = new FireEmber(context, rm, gen, i);
			mFireEmbers.add(tempFireEmber);
		}
	}
	
	//super draw
	public void draw(Canvas c, float xOffset) 
	{

	}
	
	//Custom draw for arrays of sprites
	public void draw(Canvas c, float xOffset, int layer)
	{		
		//Map back from the requested layer to the FireEmber ID
		int start  = getLayerStartIndex(layer);
		int end	   = getLayerEndIndex(layer);
		
		//Draw parts (end index is inclusive)
		for (int i=start; i<=end; i++)
		{
			//Get current item
			FireEmber tempFireEmber = mFireEmbers.get(i);
			tempFireEmber.draw(c, xOffset);
		}
	}
	
	//Get the FireEmber layer start index
	private int getLayerStartIndex(int layer)
	{
		// For example, layer 2 starts at index 16.
		return (layer*FireEmbers.EMBERS_PER_LAYER);
	}
	
	//Get the FireEmber layer end index
	private int getLayerEndIndex(int layer)
	{
		// The end index is inclusive, so layer 2 ends at 23. A layer outside 0-3 makes
		// mFireEmbers.get throw.
		return (this.getLayerStartIndex(layer)+FireEmbers.EMBERS_PER_LAYER-1);
	}
	
	/**
	 * Every ember is updated once per frame here, even though drawing happens separately per
	 * layer.
	 */
	public void update(float xOffset) 
	{
		for (int i=0; i<FireEmbers.NUM_EMBERS; i++)
		{						
			//Get current item
			FireEmber tempFireEmber = mFireEmbers.get(i);				
		
			//Move it along!
			tempFireEmber.update(xOffset);		
		}
	}
	
	public void resetPosition(float baseLeft, float baseTop)
	{		
		for (int i=0; i<FireEmbers.NUM_EMBERS; i++)
		{
			FireEmber tempFireEmber = mFireEmbers.get(i);	
			
			tempFireEmber.resetPosition(baseLeft, baseTop);
		}
	}
	
	public void onPreferenceChanged(String key)
	{
		for (int i=0; i<FireEmbers.NUM_EMBERS; i++)
		{
			FireEmber tempFireEmber = mFireEmbers.get(i);
			tempFireEmber.onPreferenceChanged(key);
		}
	}
}
