/*
 * Records a checkpoint of the whole drawing context in the undo history. The constructor trims the
 * stage's command and sprite lists, then serializes the context either in memory or to a file,
 * depending on the resource policy. redo serializes again and then clears the layers. undo clears
 * the layers and restores the serialized context. Both return the area to repaint, or only an
 * empty rectangle when the policy is NotEnoughResources. setResourcePolicy changes how later redo
 * calls store the context.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.LinkedList;

class ResourceCommand implements SpriteCommand, ResourceAware
{
	public AbstractSprite sprite;
	public AbstractStage stage;
	/**
	 * True when the context was last serialized under the Memory policy; undo passes it to
	 * deserializeContext so the data is read back from where it was written, even if the policy
	 * has changed since.
	 */
	private boolean inMemory;
	private SystemResourceMonitor.MainResource resoucePolicy;
	private SystemResourceMonitor resourceMonitor;

	public ResourceCommand(AbstractSprite sprite, AbstractStage stage, SystemResourceMonitor.MainResource mainRes, 
			SystemResourceMonitor resMonitor)
	{
		this.sprite = sprite;
		this.stage = stage;
		this.resoucePolicy = mainRes;
		this.resourceMonitor = resMonitor;
		
		// Collects the sprites of recorded create commands and drops any earlier ResourceCommand
		// from the history; the index steps back after a removal so the element that shifted into
		// its place is not skipped.
		LinkedList<AbstractSprite> spriteList = new LinkedList<AbstractSprite>();
		for(int i=0; i<this.stage.commands.size(); i++)
		{
			if(this.stage.commands.get(i) instanceof SpriteCreateCommand)
			{
				SpriteCreateCommand scc = (SpriteCreateCommand)this.stage.commands.get(i);
				spriteList.add(scc.sprite);
			}
			else if(this.stage.commands.get(i) instanceof ResourceCommand)
			{
				this.stage.commands.remove(i);
				i--;
			}		
		}
		
		int countOfCreateCommands = 0;
		for(SpriteCommand command : this.stage.pendingCommands)
		{
			if(command instanceof SpriteCreateCommand)
				countOfCreateCommands++;
		}
		

		if(countOfCreateCommands>0)
		{
			// The last countOfCreateCommands sprites belong to pending creates, and any of them
			// not made by a recorded command is removed. Example: 5 sprites and 2 pending creates
			// give start 3, so indices 4 and 3 are checked; going from the end means a removal
			// never shifts an index still to be checked.
			int start = this.stage.sprites.size()-countOfCreateCommands;
			if(start>=0)
			{
				for(int i=this.stage.sprites.size()-1; i>=start; i--)
				{
					if(spriteList.indexOf(this.stage.sprites.get(i)) == -1)
					{
						this.stage.sprites.remove(i);
					}
				}
			}
		}
		
		this.stage.cleanUpOutOfHistorySprites();
		this.stage.pendingCommands.clear();
		this.stage.mModeContext.initializeSerializeData();
		
		// Only the Memory policy keeps the serialized context in memory; every other policy passes
		// false.
		this.inMemory = this.resoucePolicy == SystemResourceMonitor.MainResource.Memory;
		this.stage.mModeContext.deleteSerializedFile();
		this.stage.mModeContext.serializeContext(this.inMemory);
		
		if(this.resourceMonitor != null)
			this.resourceMonitor.refresh();
	}
	
	@Override
	public RectF redo() 
	{
		RectF bounds = null;
		if(this.resoucePolicy == SystemResourceMonitor.MainResource.NotEnoughResources)
		{
			bounds = new RectF();
		}
		else
		{
			this.inMemory = this.resoucePolicy == SystemResourceMonitor.MainResource.Memory;
			
			this.stage.mModeContext.serializeContext(this.inMemory);
			this.stage.mModeContext.clearAll();
			if(this.resourceMonitor != null)
				this.resourceMonitor.refresh();
			
			// threadPauser is disabled while the layers are cleared and enabled again afterwards;
			// compatible mode clears layer 2 as well as layer 0.
			this.stage.mModeContext.mThreadGroup.threadPauser.setEnabled(false);
			if(this.stage.mModeContext.mSetting.isCompatibleMode())
			{
				this.stage.clearLayer(2);
				this.stage.clearLayer(0);
			}
			else
			{
				this.stage.clearLayer(0);
			}
			this.stage.mModeContext.mThreadGroup.threadPauser.setEnabled(true);
			
			// The whole layer 0 bitmap is reported as changed, or an empty rectangle when the
			// layer has no bitmap.
			Bitmap tempBitmap = this.stage.getLayerBitmap(0);
			if(tempBitmap != null)
				bounds = new RectF(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
			else
				bounds = new RectF();
		}
	
		return bounds;
	}

	@Override
	public RectF undo() 
	{
		RectF bounds = null;
		if(this.resoucePolicy == SystemResourceMonitor.MainResource.NotEnoughResources)
		{
			bounds = new RectF();
		}
		else
		{
			this.stage.mModeContext.mThreadGroup.threadPauser.setEnabled(false);
			if(this.stage.mModeContext.mSetting.isCompatibleMode())
			{
				this.stage.clearLayer(2);
				this.stage.clearLayer(0);
			}
			else
			{
				this.stage.clearLayer(0);
			}
			this.stage.mModeContext.mThreadGroup.threadPauser.setEnabled(true);
			
			// Restores the context saved by the constructor or the last redo, using the storage
			// choice recorded then.
			this.stage.mModeContext.deserializeContext(inMemory);
			
			Bitmap tempBitmap = this.stage.getLayerBitmap(0);
			if(tempBitmap != null)
				bounds = new RectF(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
			else
				bounds = new RectF();
		}
		
		return bounds;
	}

	@Override
	public void setResourcePolicy(SystemResourceMonitor.MainResource res) 
	{
		this.resoucePolicy = res;
	}

	@Override
	public void setResourceMonitor(SystemResourceMonitor monitor)
	{
		this.resourceMonitor = monitor;
	}

	@Override
	public boolean contains(AbstractSprite sprite) 
	{
		return this.sprite.equals(sprite);
	}

	@Override
	public void notifyRedoEvent() 
	{
		/* Notify that all the existing objects in the stage are cleared*/
		this.stage.mModeContext.mEventBusManager.post(
				this.stage.mModeContext.mEventBusManager.new OnObjectClearAll(false));
	}

	@Override
	public void notifyUndoEvent() {
		/* Notify the application of the state of the stage*/
		for(AbstractSprite sprite: this.stage.getSprites()) {
			if(sprite.isVisible()) {
				this.stage.mModeContext.mEventBusManager.onObjectInserted(sprite.getObjectInfo(false), true, false, false);
			}
		}
	}
}
