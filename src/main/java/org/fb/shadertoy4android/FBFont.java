/*
 * Loads a font texture, a frame texture and per-character metrics once and shares them through a
 * static instance. The constructor registers itself as that instance and loads at once, reading
 * the metrics through FBMain.getInstance().context, so FBMain must be set up first.
 */
package org.fb.shadertoy4android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class FBFont{

	/**
	 * Six floats per character code, so character c uses indices c*6 to c*6+5; 'A' (65) fills 390
	 * to 395.
	 */
	private float[] uv_wh_xy;
	private Texture fontTex = null;
	private Texture frameTex = null;
	private float unitScaleX = 1;
	private float unitScaleY = 1;
	private static FBFont instance = null;

	public FBFont(){
		uv_wh_xy = new float[256 * 3 * 2];
		instance = this;
		initFBFont(R.drawable.dragonpee_font, R.raw.dragonpee_font_geom, R.drawable.txtframe);
	}

	void initFBFont(int fontTexRes, int metricsRes, int frameTexRes) {
		FBLog.i("initFontTex", "initializing fontTex - this should only happen once !!!!!!!!!!!!!!!!!");
		fontTex = new Texture(fontTexRes);
		frameTex = new Texture(frameTexRes);
		loadMetrics(metricsRes);
		unitScaleX = 16;
		// Keeps unitScaleY in the texture's aspect ratio: a 512 by 256 texture gives 16 / 512 *
		// 256 = 8.
		unitScaleY = unitScaleX / fontTex.getWidth() * fontTex.getHeight();
	}

	static FBFont getInstance(){
		if(instance==null) {
			// the constructor already initializes the font
			instance = new FBFont();
		}
		return instance;
	}
	float[] getMetrics() {
		return uv_wh_xy;
	}
	Texture getFontTex() {
		return fontTex;
	}
	Texture getFrameTex() {
		return frameTex;
	}

	float getUnitScaleX() { return unitScaleX;}
	float getUnitScaleY() { return unitScaleY;}

	void loadMetrics(int resID) {
		BufferedReader reader = null;
		InputStream is = null;
		is = FBMain.getInstance().context.getResources().openRawResource(resID);
		reader = new BufferedReader(new InputStreamReader(is));
		String line = null;
		do {
			try {		// read whole line
				line = reader.readLine();
			} catch (IOException ex) {
				line = null; // a read error ends the metrics
			}
			if (line != null) {
				// get the character number
				byte[] bytes = line.substring(0, 1).getBytes();
				int code = bytes[0];
				String[] str = line.substring(2).split(" ");
				// get the rest of the values
				uv_wh_xy[code * 6 + 0] = Float.parseFloat(str[0]);
				uv_wh_xy[code * 6 + 1] = Float.parseFloat(str[1]);
				uv_wh_xy[code * 6 + 2] = Float.parseFloat(str[2]);
				uv_wh_xy[code * 6 + 3] = Float.parseFloat(str[3]);
				uv_wh_xy[code * 6 + 4] = Float.parseFloat(str[4]);
				uv_wh_xy[code * 6 + 5] = Float.parseFloat(str[5]);
			}
		} while (line != null);
		try {
			reader.close();
		} catch (IOException ex) {}
	}

}
