/*
 * Runs a background worker that turns queued sprite cache requests into cache files and hit-test
 * regions. enqueue puts each request at the head of the deque, so the newest is taken first. When
 * the worker is stopped or the sprite is rendering, enqueue instead frees the request's bitmaps
 * and caches at once. run takes requests one at a time: a request with a background bitmap has
 * both bitmaps written to temp files, and any other is rendered offscreen so its non-transparent
 * pixels become the sprite's region. The policy from setResourcePolicy chooses strip rendering,
 * full rendering or nothing; start must set the running flag before run is called, or run returns
 * at once.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

class SpriteCacheBuilder implements ResourceAware, Runnable
{
	private AbstractModeContext modeContext;
	
	/*Buffers reused while writing caches, and a clearing paint*/
	private ByteBuffer strokeBuffer;
	private ByteBuffer spriteBuffer;
	private Paint clearPaint;
	
	/**
	 * Chooses the branch in buildCache and whether writeTempFiles writes anything; until
	 * setResourcePolicy is called it is null, which matches none of the buildCache branches, so
	 * the region is then set to null.
	 */
	private SystemResourceMonitor.MainResource resourcePolicy;
	
	private AtomicBoolean running = new AtomicBoolean(); 
	/**
	 * Requests are added at the head and taken from the head, so the most recent request is served
	 * first.
	 */
	protected LinkedBlockingDeque<SpriteCacheRequest> queue = new LinkedBlockingDeque<SpriteCacheRequest>(); 

	public SpriteCacheBuilder(AbstractModeContext modeContext){
		this.modeContext = modeContext;

		strokeBuffer = ByteBuffer.allocate(44);  
		spriteBuffer = ByteBuffer.allocate(7*4);			
		
		clearPaint = new Paint(Color.argb(0, 0, 0, 0));
		clearPaint.setStyle(Paint.Style.FILL);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
	
	@Override
	public void setResourceMonitor(SystemResourceMonitor resourceMonitor)
	{
		
	}
	
	@Override
	public void run() {
		// The flag is checked only between requests; a blocked take() keeps waiting until a
		// request arrives or the thread is interrupted.
		while(running.get()){
			try{				
				final SpriteCacheRequest request = queue.take();			

				// Without a cache directory in the settings the request is dropped and nothing is
				// written.
				String directory = null;
				if(this.modeContext != null && this.modeContext.mSetting != null)
					directory = this.modeContext.mSetting.getCacheDirectory();

				if(directory != null){
					File dir = new File(directory);
					FileUtil.prepareDirectory(dir);

					Log2.debug("SpriteCacheBuilder : buildStrokeCache");

					try {	
						if(request.backgroundBitmap == null)
						{
							this.buildCache(request, dir);
						}
						else
						{
							this.writeTempFiles(request, dir);
							
						}
					}
					catch(OutOfMemoryError e)
					{
						// Running out of memory while rendering is reported on the event bus, and
						// the sprite cache files below are still written.
						if(this.modeContext!=null && this.modeContext.mEventBusManager!=null)
							this.modeContext.mEventBusManager.post(
														this.modeContext.mEventBusManager.new OutOfMemoryEvent());
					}

					// Stroke sprites write their sprite cache and then either a stroke cache or,
					// when the renderer is a StrokeRenderer, a renderer refresh; beautify sprites
					// only write their sprite cache.
					if(request.sprite instanceof StrokeSprite){
						StrokeSprite strokeSprite = (StrokeSprite)request.sprite;							
						strokeSprite.writeSpriteCache(dir, spriteBuffer);

						if(!(strokeSprite.getRenderer() instanceof StrokeRenderer)){
							strokeSprite.writeStrokeCache(dir, strokeBuffer);
						}
						else{
							strokeSprite.refreshRenderer();
						}
					}
					else if(request.sprite instanceof BeautifySprite){
						BeautifySprite beautifySprite = (BeautifySprite)request.sprite;
						beautifySprite.writeSpriteCache(dir, spriteBuffer);

					}
				}			
			}
			catch(InterruptedException e){
				Log2.debug("SpriteCacheBuilder run() InterruptedException");
			}
			catch(IOException e){
				// An IOException drops the current request, and the loop goes on with the next
				// one.
				Log2.debug("SpriteCacheBuilder run() IOException");
			}
		}
	}
	
	public void enqueue(SpriteCacheRequest request){
		if(request.sprite != null){
			// A request for a sprite that is rendering, or any request while stopped, is not
			// queued: the render cache and the samples or effects are released and both bitmaps
			// recycled here. Any cacheable sprite other than a StrokeSprite is handled as a
			// BeautifySprite.
			if(running.get()  &&
				!((request.sprite instanceof CacheableSprite) && ((CacheableSprite)request.sprite).isRendering())){
				queue.offerFirst(request);
			}
			else{
				if(request.sprite instanceof CacheableSprite){
					CacheableSprite sprite = (CacheableSprite)request.sprite;
					sprite.clearRenderCache();
					if(sprite instanceof StrokeSprite){
						StrokeSprite strokeSprite = (StrokeSprite)request.sprite;
						strokeSprite.releaseSamples();
						
						if(strokeSprite.dragBehavior instanceof StrokeRenderer){
							strokeSprite.refreshRenderer();
						}
					}
					else{
						BeautifySprite beautifySprite = (BeautifySprite)request.sprite;
						beautifySprite.releaseEffects();
					}
				}					
			    BitmapRecycler.recycle(request.backgroundBitmap);
				request.backgroundBitmap = null;
				BitmapRecycler.recycle(request.foregroundBitmap);		
				request.foregroundBitmap = null;
			}
		}
	}
	
	public void start(){ 	
		running.set(true); 
	}
	
	public void stop(){ 
		// Clearing the flag lets run leave its loop once its current request is done.
		running.set(false);
		
		if(this.modeContext.mSetting.getCacheDirectory()!= null){
			FileUtil.prepareDirectory(this.modeContext.mSetting.getCacheDirectory(), false);
		}
	}
	
	void clearQueue(){ 
		queue.clear(); 
	}
	
	/**
	 * Returns null when the request has no foreground bitmap; otherwise the region is read from
	 * strokeBuffer at the foreground bitmap's size, so the buffer must hold that bitmap's pixels.
	 */
	private Region buildRegion(SpriteCacheRequest request, ByteBuffer strokeBuffer){
		Region region = null;
		if(request.foregroundBitmap != null){
			region = new Region();			
			region = this.collectRegion((CacheableSprite)request.sprite, 
					strokeBuffer, request.foregroundBitmap.getWidth(), request.foregroundBitmap.getHeight(), region);
		}
		
		return region;
	}
	
	@Override
	public void setResourcePolicy(SystemResourceMonitor.MainResource res)
	{
		this.resourcePolicy = res;
	}
	
	/**
	 * Rounds the bounds outward to whole pixels, then decreases top and increases bottom to
	 * multiples of maximumStripNumber; a bottom already on a multiple still grows by a full step.
	 * Example with step 4: bounds 10.3 to 37.2 become 10 to 38, then top 8 and bottom 38 + min(2,
	 * 4) = 40.
	 */
	private Rect computeAlignedRect(int maximumStripNumber, RectF bound){
		Rect intBounds = new Rect((int)Math.floor(bound.left), (int)Math.floor(bound.top), 
								(int)Math.ceil(bound.right), (int)Math.ceil(bound.bottom));
		
		intBounds.top -= intBounds.top % maximumStripNumber;         
		intBounds.bottom += Math.min(maximumStripNumber - intBounds.bottom % maximumStripNumber, maximumStripNumber);
	
		return intBounds;
	}
	
	/**
	 * The first call aligns the bounds and returns the first of stripHeight equal strips; each
	 * later call changes the previous rectangle in place, moving it down by its own height.
	 * Example: aligned 8 to 40 with stripHeight 4 gives h = 8, so strips 8-16, 16-24, 24-32 and
	 * 32-40. With stripHeight 1 the single strip is the whole aligned rectangle.
	 */
	private Rect computeStripRect(int stripHeight, RectF bound, Rect previousRect){
		int h = 0;
		if(previousRect == null){
			previousRect = this.computeAlignedRect(stripHeight, bound);
			h = (int)Math.ceil((previousRect.bottom - previousRect.top) / (double)stripHeight);         
		}
		else{
			h = previousRect.height();
			previousRect.top = previousRect.bottom;
		}
		
		previousRect.bottom = previousRect.top + h;
	    return previousRect;
	}	
	
	/**
	 * A null buffer is allocated at 4 bytes per pixel for ARGB_8888 and 2 otherwise; a buffer
	 * passed in is reused, which the strip loop relies on because every strip rectangle has the
	 * same size.
	 */
	private ByteBuffer copyBitmapToBuffer(Bitmap bitmap, ByteBuffer buffer) throws OutOfMemoryError {
		if(buffer == null)
		{
			buffer = ByteBuffer.allocate( (bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? 4 : 2) * bitmap.getWidth() * bitmap.getHeight() );
		}
		buffer.clear();
		bitmap.copyPixelsToBuffer(buffer);
		
		return buffer;
	}
	
	/**
	 * Reads the pixels row by row as ints and merges each run of equal colour into one rectangle.
	 * The rectangle is added to the region unless it has the transparent colour, which is 0, or
	 * 0xFFFFFFFF for eraser strokes. Example: a row 0,0,A,A,0 adds only x 2 to 4 of that row. The
	 * buffer must hold at least width*height ints, and rectangles are in the bitmap's own
	 * coordinates.
	 */
	private Region collectRegion(final CacheableSprite sprite, ByteBuffer buffer, int width, int height, Region region) {
		
		if(region == null)
			region = new Region();
		
		buffer.rewind();
		IntBuffer intBuffer = buffer.asIntBuffer();	
		int transparentColor = 0;
		if(sprite instanceof StrokeSprite && ((StrokeSprite)sprite).getType() == StrokeSprite.Type.Eraser)
			transparentColor = 0xFFFFFFFF;
		// rect spans one row, starting at y 0; left and right restart for each row, and top and
		// bottom step down by one after each row.
		Rect rect = new Rect(0, 0, 0, 1);
		int[] scanLine = new int[width];
		for(int y=0; y<height; y++){
			intBuffer.get(scanLine);
			int usedColor, currentColor;
			usedColor = currentColor = scanLine[0];
			rect.left = 0;
			rect.right = 1;				         

			for(int x=1; x<width; x++){
				currentColor = scanLine[x]; 					
				if(usedColor != currentColor){
					if(usedColor != transparentColor){	
						region.op(rect, Region.Op.UNION);
					}
					usedColor = currentColor;
					rect.left = rect.right;
				}

				rect.right++;
			}
			
			if(usedColor != transparentColor){
				region.op(rect, Region.Op.UNION);
			}
			rect.top = rect.bottom;
			rect.bottom++;				
		}
		return region;
	}
	
	private void writeTempFiles(final SpriteCacheRequest request, File dir) throws IOException, OutOfMemoryError
	{
		// Under NotEnoughResources nothing is written and the bitmaps are left as they are.
		if(this.resourcePolicy != SystemResourceMonitor.MainResource.NotEnoughResources) 
		{
			try
			{
				File tempFile;
				if(request.backgroundBitmap != null && !request.backgroundBitmap.isRecycled())
				{
					tempFile = File.createTempFile("backgroundSprite", ".raw", dir);
					if(tempFile != null)
					{
						// A path is recorded on the sprite only when its bitmap was written; a
						// failed write leaves the sprite's path unchanged.
						if(BitmapRecycler.writeBitmap(request.backgroundBitmap, tempFile.getAbsolutePath()))
						{
							request.sprite.setBackgroundPath(tempFile.getAbsolutePath());
						}
					}
				}
				if(request.foregroundBitmap != null && !request.foregroundBitmap.isRecycled())
				{
					tempFile = File.createTempFile("foregroundSprite", ".raw", dir); 
					if(tempFile != null)
					{
						if(BitmapRecycler.writeBitmap(request.foregroundBitmap, tempFile.getAbsolutePath()))
						{
							request.sprite.setForegroundPath(tempFile.getAbsolutePath());
						}
					}
				}
			}
			catch(IOException e)
			{
				Log2.error("CacheBuilder", "I/O Exception");
				// Rethrown as a new IOException that carries the cause of the caught one.
				IOException ee = new IOException( e.getCause() );
				throw ee;
			}
			finally
			{
				// Both bitmaps are recycled and cleared whether or not the writes succeed.
				BitmapRecycler.recycle(request.backgroundBitmap);
				request.backgroundBitmap = null;
				BitmapRecycler.recycle(request.foregroundBitmap);
				request.foregroundBitmap = null;			
			}
		}
	}
	
	private void buildCache(final SpriteCacheRequest request, File dir) throws IOException, OutOfMemoryError
	{
		RectF bound = request.sprite.computeBounds();
		Region region = null;
		CacheableSprite sprite = (CacheableSprite)request.sprite;
		File tempFile = null;
		boolean writeFailed = false;
		ByteBuffer strokeBuffer = null;
			
		try {			
			// Returning here still runs the finally block, which may release the foreground bitmap
			// and resets the thread id.
			if(this.resourcePolicy == SystemResourceMonitor.MainResource.NotEnoughResources)
			{
				return;
			}
			
			stage:{
				// The sprite holds this thread's id while it is being cached; the finally block
				// sets it back to -1.
				sprite.renderThreadId.set(Thread.currentThread().getId());
				// Under NotEnoughMemory or Storage the sprite is drawn in four equal horizontal
				// strips through one reused bitmap and buffer, so only about a quarter of its
				// height is held at once. When saveToFile is set, each strip is written to the
				// same temp file.
				if(this.resourcePolicy == SystemResourceMonitor.MainResource.NotEnoughMemory || this.resourcePolicy == SystemResourceMonitor.MainResource.Storage)
				{
					strokeBuffer = null;
					int maximumStepCount = 4;
					Rect rect = null;
					Bitmap tempBitmap = null;
					
					// render the sprite strip by strip to keep the offscreen bitmap small
					for(int i=0; i<maximumStepCount; i++){
						rect = this.computeStripRect(maximumStepCount, bound, rect);
						tempBitmap = sprite.createOffscreen(rect, tempBitmap, false);
						
						strokeBuffer = copyBitmapToBuffer(tempBitmap, strokeBuffer);
						if(strokeBuffer!=null)
						{
							int w = tempBitmap.getWidth();
							int h = tempBitmap.getHeight();
							if(request.saveToFile)
							{
								if(tempFile == null)
								{
									tempFile = File.createTempFile("cachedSprite", ".raw", dir);
								}
								if(!BitmapRecycler.writeBuffer(strokeBuffer, w, h, tempFile.getAbsolutePath()))
									writeFailed = true;
							}
							Region stripRegion = this.collectRegion(sprite, strokeBuffer, w, h, null);
							// The strip's region is shifted down by i strip heights so all strips
							// line up relative to the first strip's top.
							stripRegion.translate(0, i * rect.height());
							if(region == null)
								region = new Region();
							region.op(stripRegion, Region.Op.UNION);
						}
						
						// The bitmap is erased before it is reused for the next strip.
						tempBitmap.eraseColor(Color.TRANSPARENT);
					}
					
					BitmapRecycler.recycle(tempBitmap);
					
					this.computeAlignedRect(4, request.sprite.computeBounds());			  	
				}
				else if(this.resourcePolicy == SystemResourceMonitor.MainResource.Memory)
				{
					// Under Memory the whole sprite is rendered into the request's foreground
					// bitmap unless a usable one is already there; its pixels then feed both the
					// saved file and the region.
					if(request.foregroundBitmap == null || request.foregroundBitmap.isRecycled())
					{
						Rect screenSize = this.computeStripRect(1, bound, null);
						request.foregroundBitmap = sprite.createOffscreen(screenSize, (Bitmap)null,  false);
					}
					
					if(request.foregroundBitmap != null && !request.foregroundBitmap.isRecycled())
					{
						strokeBuffer = null;
						strokeBuffer = copyBitmapToBuffer(request.foregroundBitmap, strokeBuffer);
					}
					if(request.saveToFile && request.foregroundBitmap != null && !request.foregroundBitmap.isRecycled())
					{
						tempFile = File.createTempFile("cachedSprite", ".raw", dir);
						// A failed write sets tempFile back to null, so no foreground path is
						// recorded.
						if(tempFile != null && !BitmapRecycler.writeBitmap(request.foregroundBitmap, tempFile.getAbsolutePath()))
							tempFile = null;
					}
					if(strokeBuffer != null)
					{						
						region = this.buildRegion(request, strokeBuffer);
					}
				}
				else
				{
					tempFile = null;
				}
			}
			
			{
				sprite.setRegion(region);
			}
		
			if(request.sprite instanceof StrokeSprite){
				StrokeSprite strokeSprite = (StrokeSprite)request.sprite;
				// The foreground path is set only when every write succeeded and the file exists.
				if(request.saveToFile && !writeFailed && tempFile!= null && tempFile.exists())
					strokeSprite.setForegroundPath(tempFile.getAbsolutePath());									        
		
			}
		} 
		catch(IOException e)
		{
			Log2.error("CacheBuilder", "I/O Exception");
			IOException ee = new IOException( e.getCause() );			
			throw ee;
		}
		catch(OutOfMemoryError e)
		{
			Log2.error("CacheBuilder", "OutOfMemory Exception");
			throw e;
		}
		finally
		{
			// A selected sprite keeps its foreground bitmap; otherwise the bitmap is recycled and
			// the render cache cleared, on success or failure.
			if(request != null && !request.sprite.isSelected() && request.foregroundBitmap != null)
			{
				BitmapRecycler.recycle(request.foregroundBitmap);
				request.foregroundBitmap = null;
				sprite.clearRenderCache();
			}
				
			sprite.renderThreadId.set(-1);
		}
	}
}
