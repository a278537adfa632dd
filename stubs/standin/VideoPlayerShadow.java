package standin;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the media player's network source and decoder. Robolectric's ShadowMediaPlayer
 * plays any medium that it is told the length of, but reads none. Given a URL, this one fetches
 * the video, reads its frame size, rate and frame count from its YUV4MPEG2 header and frames, and
 * tells the player its length; so create, prepare and start play it for that long, and
 * getVideoWidth and getVideoHeight give its size.
 */
@Implements(MediaPlayer.class)
public class VideoPlayerShadow extends ShadowMediaPlayer {
	private int width, height;

	@Implementation
	protected void setDataSource(Context context, Uri uri) throws IOException {
		byte[] video;
		try (InputStream in = new URL(uri.toString()).openStream()) {
			video = in.readAllBytes();
		}
		int headerEnd = indexOf(video, (byte) '\n') + 1;
		int rateNum = 25, rateDen = 1;
		for (String field : new String(video, 0, headerEnd, StandardCharsets.US_ASCII).trim().split(" ")) {
			if (field.startsWith("W"))
				width = Integer.parseInt(field.substring(1));
			if (field.startsWith("H"))
				height = Integer.parseInt(field.substring(1));
			if (field.startsWith("F")) {
				rateNum = Integer.parseInt(field.substring(1, field.indexOf(':')));
				rateDen = Integer.parseInt(field.substring(field.indexOf(':') + 1));
			}
		}
		int frameSize = "FRAME\n".length() + width * height * 3 / 2;
		int frames = (video.length - headerEnd) / frameSize;
		addMediaInfo(DataSource.toDataSource(context, uri), new MediaInfo(frames * rateDen * 1000 / rateNum, 0));
		super.setDataSource(context, uri);
	}

	private static int indexOf(byte[] a, byte b) {
		for (int i = 0; i < a.length; i++)
			if (a[i] == b)
				return i;
		return -1;
	}

	@Implementation
	protected int getVideoWidth() {
		return width;
	}

	@Implementation
	protected int getVideoHeight() {
		return height;
	}
}
