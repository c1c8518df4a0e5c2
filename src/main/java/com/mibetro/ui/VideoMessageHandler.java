/*
 * Turns numeric message codes into updates of the player's status text, pause button and playback
 * flags. The no-argument Handler constructor binds it to the Looper of the thread that creates it,
 * so it runs on that thread. Codes 1 through 776 cover stream connection steps and failures, 28672
 * onward cover storage states, and 39168 onward cover navigation limits. Several cases set
 * isPlaying to false, which ends FrameRenderThread's loop. Codes 152 and 153 toggle renderStarted,
 * which switches that thread between timestamp pacing and a fixed sleep.
 */
package com.mibetro.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.mibetro.R;

import java.lang.ref.WeakReference;

/**
 * The player is read from the weak reference for each message, so the handler does not keep a
 * destroyed player alive; a message that arrives after it is gone is dropped.
 */
public class VideoMessageHandler extends Handler
{
       
    WeakReference playerRef = null;
    
    VideoMessageHandler(VideoPlayer activity)
    {
          super();
          playerRef = new WeakReference(activity);
    }

	@Override
	public void handleMessage(Message msg) {
		VideoPlayer player = (VideoPlayer)playerRef.get();
		if (player == null)
			return;
		// Unknown codes match no case and go straight to the default handling at the end.
		switch (msg.what) {
		
		case 1:
			{
			    player.rtspInfoText.setText(player.getString(R.string.NOTIFY_INCOMING_DIALOG));
			}
			break;
		case 152:
			{
				player.renderStarted = false;
			}
		    break;
		case 153:
			{
				player.renderStarted = true;
			}
			break;
		// msg.obj must be a byte array; the data is dropped when audioPlayer is null.
		case 256:
			{
				if(player.audioPlayer!=null)
					player.audioPlayer.write((byte[])msg.obj);
			}
			break;
		case 258:
		{
			// sessionReady and canRecord are set on every 258, but streamReady lets startRender
			// run only for the first one, with msg.arg1 passed through.
			player.sessionReady = true;
			player.canRecord = true;
			Log.e("Media", "UPDATE_VIDEO_NON_SPSPPS-----");
			if(!player.streamReady)
			{
				player.streamReady = true;
				player.loadProgress.setVisibility(View.GONE);
				Log.e("Media", "startRender++++++++++++");
				player.startRender(msg.arg1);
			}
		}
			break;
		case 261:
			{
				player.rtspInfoText.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_SUCCESS_INFO));
			}
			break;
		case 263:
			{
			  player.rtspInfoText.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_SUCCESS_INFO));
			}
			break;
		case 264:
			{
				// A successful teardown resets the button icon but leaves isPlaying as it is,
				// unlike the failure codes below.
				player.pauseButton.setImageResource(R.drawable.playpause);
				player.rtspInfoText.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_SUCCESS_INFO));
			}
			break;
		// When code 534 set unsupportedFormat, this reports an unsupported stream format instead
		// of a describe failure, and clears the flag.
		case 513:
			{
				if(player.unsupportedFormat)
				{
					player.rtspInfoText.setText(player.getString(R.string.UNSUPPORTED_STREAM_FORMATE));
					player.unsupportedFormat = false;
				}
				else 
				{
					 player.rtspInfoText.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_DESCRIBE_CONNECT_FAILED_INFO));
				}
				// Stops the render loop after either message.
				player.isPlaying = false;
				player.pauseButton.setImageResource(R.drawable.playpause);
			}
			break;
		case 514:
			{
			  player.rtspInfoText.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_SETUP_CONNECT_FAILED_INFO));
			  player.isPlaying = false;
			  player.pauseButton.setImageResource(R.drawable.playpause);
			}
			break;
		case 515:
			{
			  player.rtspInfoText.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_PLAY_CONNECT_FAILED_INFO));
			  player.isPlaying = false;
			  player.pauseButton.setImageResource(R.drawable.playpause);
			}
			break;
		case 516:
			{
			  player.rtspInfoText.setText(player.getString(R.string.NOTIFY_VIDEO_RTSP_TEARDOWN_CONNECT_FAILED_INFO));
			  player.isPlaying = false;
			  player.pauseButton.setImageResource(R.drawable.playpause);
			}
			break;
		case 517:
			{
			  // msg.obj must be a String, or the cast throws.
			  player.rtspInfoText.setText((String) msg.obj);
			}
			break;
		case 518:
			{
				player.pauseButton.setImageResource(R.drawable.playpause);
				player.rtspInfoText.setText(player.getString(R.string.PAUSE_SUCCESS_REQUEST_VIDEO_AGAIN));
			}
			break;
		case 521:
			{
			    player.rtspInfoText.setText(player.getString(R.string.ZTENV_RECEIVING_NET_DATA));
			}
			break;
		case 528:
			{
			   player.rtspInfoText.setText(player.getString(R.string.ZTENV_ERROR_IOEXCEPTION));
			}
			break;
		case 529:
			{
		       player.rtspInfoText.setText(player.getString(R.string.CONNECT_TIMEOUT));
		       player.isPlaying = false;
		       player.pauseButton.setImageResource(R.drawable.playpause);
			}
			break;
		case 531:
		{
			player.rtspInfoText.setText(player.getString(R.string.ZTENV_ERROR_RTSP_URL));
			break;
		}
		case 532:
		{
			player.rtspInfoText.setText(player.getString(R.string.ZTENV_ERROR_RTSP_URL));
			break;
		}
		case 534:
		{
			   // Shows no text itself; it only records the flag and stops playback.
			   player.unsupportedFormat = true;
			   player.isPlaying = false;
			   player.pauseButton.setImageResource(R.drawable.playpause);
			   break;
		}
		// Cases 769 through 776 each show their own text and stop playing.
		case 769:
		{
			   player.rtspInfoText.setText(player.getString(R.string.ZTENV_ERROR_TIMEOUT));
			   // Unlike the 513 to 516 failures, these codes set the pauseplay image.
			   player.pauseButton.setImageResource(R.drawable.pauseplay);
			   player.isPlaying = false;
			   
			   break;
		}
		case 770:
		{
			   player.rtspInfoText.setText(player.getString(R.string.ZTENV_ERROR_TIMEOUT));
			   player.pauseButton.setImageResource(R.drawable.pauseplay);
			   player.isPlaying = false;
			   break;
		}
		case 771:
		{
			   player.rtspInfoText.setText(player.getString(R.string.ZTENV_ERROR_TIMEOUT));
			   player.pauseButton.setImageResource(R.drawable.pauseplay);
			   player.isPlaying = false;
			   break;
		}
		case 773:
		{
			   player.rtspInfoText.setText(player.getString(R.string.ZTENV_ERROR_DESCRIBE_RESPONSE_CODE));
			   player.pauseButton.setImageResource(R.drawable.pauseplay);
			   player.isPlaying = false;
			   break;
		}
		case 775:
		{
			   player.rtspInfoText.setText(player.getString(R.string.ZTENV_ERROR_DESCRIBE_RESPONSE_CODE));
			   player.pauseButton.setImageResource(R.drawable.pauseplay);
			   player.isPlaying = false;	   
			   break;
		}
		case 774:
		{
			   player.rtspInfoText.setText(player.getString(R.string.ZTENV_ERROR_DESCRIBE_RESPONSE_CODE));
			   player.pauseButton.setImageResource(R.drawable.pauseplay);
			   player.isPlaying = false;	   
			   break;
		}
		case 772:
		{
			   player.rtspInfoText.setText(player.getString(R.string.ZTENV_ERROR_TIMEOUT));
			   player.pauseButton.setImageResource(R.drawable.pauseplay);
			   player.isPlaying = false;	  
			   break;
		}
		case 776:
		{
			   player.rtspInfoText.setText(player.getString(R.string.ZTENV_ERROR_SETUP_SESSIONID_NULL));
			   player.pauseButton.setImageResource(R.drawable.pauseplay);
			   player.isPlaying = false;
			   break;
		}
		case 519:
			{
				player.pauseButton.setImageResource(R.drawable.pauseplay);
				// Clears the camera line and leaves rtspInfoText unchanged.
				player.cameraInfoText.setText("");
			}
			break;
		case 784:
		{
			    player.rtspInfoText.setText(player.getString(R.string.NOT_SUPPORT_ARM_CPU));
		}
		break;
		case 1280:
			{
				// While the layout is hidden, the message is dropped and the default handling at
				// the end is skipped too.
				if (player.layoutHidden)
				{
					return;
				}
			    
			    if (!player.streamReady && player.isPlaying ) 
			    {
			    	player.rtspInfoText.setText(player.getString(R.string.receivingData));
			    } 
			    else
			    {
			    	player.rtspInfoText.setText(player.getString(R.string.blank));
			    }			      
			    
			    player.rtspInfoText.setVisibility(View.VISIBLE);
			    // The text left showing is msg.obj, which must be a String; the camera id goes to
			    // cameraInfoText.
			    player.rtspInfoText.setText((String) msg.obj);
				player.cameraInfoText.setText(player.cameraId);
				
			}
		    break;
		case 28672:
			{
				
				// Codes 28672 to 28691 each show one storage-state string and change no flags.
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_SNAP_SUCCESS));
			}
		    break;
		case 28673:
			{
				
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_FULL));
			}
		    break;
		case 28674:
			{
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_FILEPATHERROR));
			}
		    break;
		case 28675:
			{
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_WRITELOGERROR));
			}
		    break;
		case 28676:
			{
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_IOException));
			}
		    break;
		case 28677:
			{
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_MEDIA_MOUNTED));
			}
		    break;
		case 28678:
			{
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_MEDIA_MOUNTED_READ_ONLY));
			}
		    break;
		case 28679:
			{
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_MEDIA_SHARED));
			}
		    break;
		case 28680:
			{
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_MEDIA_BAD_REMOVAL));
			}
		    break;
		case 28681:
			{
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_MEDIA_UNMOUNTABLE));
			}
		    break;
		case 28688:
			{
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_MEDIA_NOFS));
			}
		    break;
		case 28689:
			{
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_MEDIA_CHECKING));
			}
		    break;
		case 28690:
			{
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_MEDIA_UNMOUNTED));
			}
		    break;
		case 28691:
			{
				player.rtspInfoText.setText(player.getString(R.string.STORAGESTATE_MEDIA_REMOVED));
			}
		    break;
		case 39168:
			{
				// Codes 39168 to 39170 only report that a button was pressed too soon or that the
				// last or first video is reached.
				player.rtspInfoText.setText(player.getString(R.string.CLICK_BUTTON_LATER));
			}
		    break;
		case 39169:
			{
				player.rtspInfoText.setText(player.getString(R.string.IS_LAST_VIDEO));
			}
		    break;
		case 39170:
			{
				player.rtspInfoText.setText(player.getString(R.string.IS_FIRST_VIDEO));
			}
		    break;
		case 65520:
			{
				// Shows any caller-supplied text; msg.obj must be a String.
				player.rtspInfoText.setText((String) msg.obj);
			}
		    break;
		}
        // Runs after every case, except when the player is gone or 1280 arrives while the layout
        // is hidden, since both return early.
        super.handleMessage(msg);
	}

}
