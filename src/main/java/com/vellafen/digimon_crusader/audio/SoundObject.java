/*
 * Wraps one game sound that is either played through its own MediaPlayer or only tracked by state
 * flags and SoundPool ids that other code sets. The constructor calls reset, which releases any
 * old player and builds a new one from a raw resource id, or, when the id is 0, from a named file.
 * play, pause, resume, stop and test move playFlag and PauseFlag through a playing, paused and
 * stopped cycle, and for SoundPool-backed objects they change only those flags. Every public
 * method except IsFileExist and reset is synchronized, and reset reaches the lock through release.
 */
package com.vellafen.digimon_crusader.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

public class SoundObject
{
	/**
	 * Null for SoundPool-backed objects and after release().
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * True from a successful play() until stop() or release(); pause() also clears it when the
	 * player has already finished.
	 */
	private boolean playFlag = false;
	private boolean loopFlag = false;
	/**
	 * True only while a sound that was playing has been paused; play() does nothing while it is
	 * set.
	 */
	private boolean PauseFlag = false;
	private boolean MediaPlayerFlag = false;
	
	private String resourceStr;
	private int resourceId = 0;
	/**
	 * Milliseconds into the track, taken by pause() and used by resume() to seek back.
	 */
	private int pausePosition = 0;
	private String name;
	
	//Used to store the sound Id of SoundPool.
	private int soundPoolId = 0;
	private int soundPoolStreamId = 0;
		
	public SoundObject(Context context, int resourceId, boolean bIsMediaPlayer, String resourceStr)
	{
		this.resourceId = resourceId;
		MediaPlayerFlag = bIsMediaPlayer;
		this.resourceStr = resourceStr;
		pausePosition = 0;
		soundPoolId = 0;
		soundPoolStreamId = 0;
		
		reset(context);
	}
	
	public synchronized int GetSoundPoolId()
	{
		return soundPoolId;
	}
	
	public synchronized int GetSoundPoolStreamId()
	{
		return soundPoolStreamId;
	}
	
	public boolean IsFileExist(String fileName)
	{
		File f = new File(fileName);
	    if(f.exists()){
	        return true;
	    }else{
	        return false;
	    }
	}
	
	public synchronized boolean IsMediaPlayer()
	{
		return MediaPlayerFlag;
	}
	
	public synchronized void SetSoundPoolId(int id)
	{
		soundPoolId = id;
	}
	
	public synchronized void SetSoundPoolStreamId(int id)
	{
		soundPoolStreamId = id;
	}
	
	public synchronized String getName()
	{
		return name;
	}

	public synchronized void pause() 
	{
		// Pausing only makes sense for a sound that was started and is not already paused.
		if( playFlag == false || PauseFlag == true )
			return;
		
		try
		{
			if( IsMediaPlayer() )
			{
				// A non-looping track may have ended on its own, so playFlag is refreshed from the
				// player before deciding whether to pause.
				playFlag = mediaPlayer.isPlaying();
				
				if( playFlag == true )
				{
					pausePosition = mediaPlayer.getCurrentPosition();
					mediaPlayer.pause();
				}
			}
			
			// a sound that has already ended is not paused
			PauseFlag = playFlag;
			
		}
		catch( Exception pExc )
		{
			System.err.println( "sound pause: " + name + " " + pExc.toString() );
		}
	}

	public synchronized void play( boolean bLoop, float volume ) 
	{
		// A paused sound must be resumed or stopped before play() takes effect again.
		if( PauseFlag )
			return;
		
		try
		{
			if(IsMediaPlayer())
			{
				mediaPlayer.setLooping( bLoop );
				mediaPlayer.setVolume( volume, volume );
				mediaPlayer.start();
				pausePosition = mediaPlayer.getCurrentPosition();
				
				playFlag = true;
				loopFlag = bLoop;
				PauseFlag = false;
			}
			else
			{
				// No audio call is made here; only the flags change for a SoundPool-backed sound.
				playFlag = true;
				loopFlag = bLoop;
				PauseFlag = false;
			}
		}
		catch( Exception pExc )
		{
			System.err.println( "sound play: " + name + " " + pExc.toString() );
		}
	}

	public synchronized void release() 
	{
		try
		{
			if( IsMediaPlayer() )
			{
				if( mediaPlayer != null )
				{
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
			
			playFlag = false;
			PauseFlag = false;
		}
		catch( Exception pExc )
		{
			System.err.println( "sound release: " + name + " " + pExc.toString() );
		}
	}

	public void reset(Context context) 
	{
	    boolean bCreate = false;
		
		// Releasing first means calling reset on a live object does not leave the previous player
		// allocated.
		release();
		
		if( IsMediaPlayer())
		{
			// Id 0 selects loading by file name in resourceStr instead of a raw resource.
			if (this.resourceId == 0 )
			{
				mediaPlayer = new MediaPlayer();
				// prefer a file in the app's files directory, fall back to the bundled asset
				try {
					String dataPath = "/data/data/" + context.getPackageName() + "/files/" + this.resourceStr;
					
					if(IsFileExist(dataPath) ){
						mediaPlayer.setDataSource(dataPath);
						mediaPlayer.prepare();
						bCreate = true;
					}
					else
						bCreate = false;
					
				}catch (IllegalArgumentException e) {
					bCreate = false;
					e.printStackTrace();
				} catch (IllegalStateException e) {
					bCreate = false;
					e.printStackTrace();
				} catch (IOException e) {
					bCreate = false;
				}
				
				// If the files-directory copy is missing or fails to prepare, the same name is
				// tried under the sound/ folder of the assets.
				if(bCreate == false){
					try{
						AssetFileDescriptor fileDescriptor = context.getAssets().openFd("sound/" + this.resourceStr);
						mediaPlayer.setDataSource(
								fileDescriptor.getFileDescriptor(),
								fileDescriptor.getStartOffset(),
								fileDescriptor.getLength()
								);
						fileDescriptor.close();
						mediaPlayer.prepare();
						bCreate = true;
					}catch(IllegalArgumentException e) {
						e.printStackTrace();
					} catch(IllegalStateException e) {
						e.printStackTrace();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
				// The name is set even if both sources failed, so log messages still identify the
				// sound.
				this.name = this.resourceStr;
			} else {
				// MediaPlayer.create returns null when creation fails, leaving mediaPlayer null.
				mediaPlayer = MediaPlayer.create( context, resourceId );
				this.name = context.getResources().getResourceName( resourceId );
			}
		}
	}

	public synchronized void resume() 
	{
		// Only a sound that is both started and paused can be resumed.
		if( playFlag == false || PauseFlag == false )
			return;
		
		try
		{
			if(IsMediaPlayer())
			{
				mediaPlayer.seekTo( pausePosition );
				mediaPlayer.setLooping( loopFlag );
				mediaPlayer.start();	
			}
			
			PauseFlag = false;
		}
		catch( Exception pExc )
		{
			System.err.println( "sound resume: " + name + " " + pExc.toString() );
		}
	}

	public synchronized void setVolume( float arVolume ) 
	{
		try
		{
			if( IsMediaPlayer() && mediaPlayer != null )
				mediaPlayer.setVolume( arVolume, arVolume );
		}
		catch( Exception pExc )
		{
			System.err.println( "sound setVolume: " + name + " " + pExc.toString() );
		}
	}
	
	public synchronized void stop() 
	{
		if( playFlag == false )
			return;
		
		try
		{
			playFlag = false;
			PauseFlag = false;
			
			if( IsMediaPlayer() )
			{
				// Pausing and seeking to 0, instead of MediaPlayer.stop(), keeps the player
				// prepared so a later play() can start it without preparing again.
				if( mediaPlayer.isPlaying() == true )
					mediaPlayer.pause();
				mediaPlayer.seekTo(0);
			}
		}
		catch( Exception pExc )
		{
			System.err.println( "sound stop: " + name + " " + pExc.toString() );
		}
	}
	
	public synchronized boolean test()
	{
		boolean bPlaying = false;
		
		// For SoundPool-backed sounds this always returns false, since only the MediaPlayer branch
		// sets bPlaying.
		if( playFlag == false )
			return false;
		
		try
		{
			if( IsMediaPlayer() )
				bPlaying = mediaPlayer.isPlaying();
		}
		catch( Exception pExc )
		{
			System.err.println( "sound test: " + name + " " + pExc.toString() );
		}
		
		return bPlaying;
	}
}
