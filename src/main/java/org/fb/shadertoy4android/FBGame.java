/*
 * Runs a shader browser and player. It downloads shader lists and shader definitions from the
 * server in gf_shadertoyServer, then builds a tree of framebuffers, quads, textures and shaders
 * for each render pass. Every frame it renders that tree with time, mouse, date and channel
 * uniforms. UI actions reach the render side as text commands pushed to the activity and drained
 * by updateOptionsMenu during update, while view work is posted back with runOnUiThread. Download
 * progress travels the other way through the uiMessages queue, which a background poller hands to
 * progressMessageHandler on the UI thread. The active scene lives in stsc, and render advances the
 * shared clock before it sets uniforms and draws stsc ahead of the base render.
 */
package org.fb.shadertoy4android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES30;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBGame extends FBObject implements GlobalFinals{
	static float[] hole = new float[3];
	static float[] power = new float[3];
	static float[] offs = new float[3];
	static FBObject[] hitBall = { null };
	static boolean awaitOpponentShot = false;

	private float left, right, bottom, top, near, far;
	private int xoffs, yoffs, width, height, effectIndex = 0;
	private boolean reloadShader = false;
	private ActionMode.Callback mActionModeCallback = null;
	private ActionMode mActionMode = null;
	private float camScaleMinMax = 1.0f;
	private float camFrontBack = 0.0f;
	/**
	 * Divisor applied to the screen size for every pass framebuffer: 1 is native, and the default
	 * 2 halves each side, so 1080x1920 becomes 540x960.
	 */
	private int divide = 2;
	private ProgressDialog dialog = null;
	/**
	 * ID last picked from the list. Only item clicks set it, and reloadLastShaderToy rebuilds from
	 * it when the resolution changes.
	 */
	private String actShadertoyID = "";
	/**
	 * Page size of the browser list and the step of its Next and Prev buttons.
	 */
	final int ShadersPerPage = 5;
	private FBObject testQuad = null;
	private float[] m_ballsFloats = null;
	private float[] m_wallsFloats = null;
	private float[] m_tableFloats = null;
	private float[] m_eventsFloats = null;
	private float[] m_someData = null;
	private int m_opponentBeginnerDraw = -1;
	private int m_myBeginnerDraw = -1;
	private int m_demoStrokeCount = 10;
	private int m_demoStrokeCountThresh = 50;
	private FBTexture fbneon = null;
	/**
	 * Holds "progress N" strings while a list loads; progressMessageHandler is its only reader,
	 * and the concurrent queue lets the loading thread and the UI thread share it without locks.
	 */
	private ConcurrentLinkedQueue<String> uiMessages;

	public FBGame() {
		FBUtils.checkGlError("FBGame.FBGame begin");
		FBLog.i("GL_EXTENSIONS", GLES30.glGetString(GLES30.GL_EXTENSIONS).replace(" ", "\n"));
		FBUtils.checkGlError("after glGetString");

		initScene();
		
		final Context context = getMain().context;
		uiMessages = new ConcurrentLinkedQueue<String>();
		// Until the activity is destroyed, the poller posts progressMessageHandler to the UI thread
		// every 100 ms, because a ProgressDialog may only be touched there while uiMessages is
		// filled from the update path.
		new Thread(new Runnable() {
		    public void run() {
		        while(!((Activity) context).isDestroyed()) {
		            ((Activity) context).runOnUiThread
		            (new Runnable() {
		                public void run() {
		                	progressMessageHandler(context);
		                }
		            });
		            SystemClock.sleep(100);
		        }
		    }
		}).start();
	}

	// calls from message queue of UI thread
	void progressMessageHandler(Context context){
		// Drains every queued message in one pass; each must have the form "progress N", with the
		// percentage at index 1.
		while(true) {
			final String msg = uiMessages.poll();
			if (msg == null)
				break;
	
			String[] args = msg.split(" ");
			int percent = Integer.parseInt(args[1]);
	
			// The dialog is made lazily on the first message of a load, so a load that queues
			// nothing shows no dialog.
			if (dialog == null) {
				FBLog.i("progressMessageHandler", "creating dialog");
				
				dialog = new ProgressDialog(context);
				dialog.setMessage("Loading. Please wait...");
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setMax(100);
				dialog.setIndeterminate(false);
			    dialog.setCancelable(false);
				dialog.show();
			}
			if(dialog != null){
				FBLog.i("progressMessageHandler", "percent " + percent);
				dialog.setProgress(percent);
				// At 100 the dialog is dismissed and cleared, so a later message opens a fresh
				// one.
				if(percent >= 100){
					FBLog.i("progressMessageHandler", "dismissing dialog");
					dialog.dismiss();
					dialog =null; 
				}
			}
		}
	}
	
	/**
	 * The typed text becomes the fourth token of a browseshaders command with sort popular and
	 * offset 0; updateOptionsMenu runs the search later, not this dialog.
	 */
	void searchShaderDialog(final Context context){
		final EditText txtUrl = new EditText(getMain().context);
		txtUrl.setText("");
		new AlertDialog.Builder(getMain().context)
		.setTitle(getParent()!=null ? getParent().getName() : getName() )
		.setView(txtUrl)
		.setPositiveButton("Search", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	((FBAppActivity) context).pushMessage("browseshaders popular 0 " + txtUrl.getText().toString());
		    }
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			// Canceled.
			}
		}).show();		
	}
	
	/**
	 * Does nothing until a shader has been picked from the list.
	 */
	void reloadLastShaderToy(){
		if(!actShadertoyID.equals("")){
			((FBAppActivity) getMain().context).pushMessage("createShaderToy " + actShadertoyID);				
		}
	}

	/**
	 * Drains the activity's command queue. It is called from update, so the downloads and scene
	 * building below run there, and only dialogs are posted to the UI thread.
	 */
	void updateOptionsMenu(){
		final Context context = getMain().context;
		while (true) {
			String msg = ((FBAppActivity) getMain().context).popMessage();
			if(msg==null)
				break;
			FBLog.i("updateOptionsMenu", "message: " + msg);
			if (msg.equals("camscalemin"))
				camScaleMinMax = 0.0f;
			else if (msg.equals("camscalemax"))
				camScaleMinMax = 1.0f;
			else if (msg.equals("camfront"))
				camFrontBack = 0.0f;
			else if (msg.equals("camback"))
				camFrontBack = 1.0f;
			else if (msg.startsWith("browseshaders")) {
				// One-element array used as an out parameter for the total result count.
				final int [] numShadersA = new int[1];
				final List<Map<String, Object>> shaderInfoMap = dialogShaderToyMenu(msg, numShadersA);
				final int numShaders = numShadersA[0];
				// A null list, from a failed download or an empty page, opens no dialog.
				if(shaderInfoMap != null){
					final String msg2 = msg;
					FBLog.i("updateOptionsMenu", "browseshaders");
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							dialogShaderToyMenuUi(shaderInfoMap, msg2, numShaders);
						}
					});
				}
			}
			else if (msg.startsWith("createShaderToy")) {
				// 16 is the length of "createShaderToy " including the space, so the rest of the
				// string is the scene ID.
				createShadertoyScene(msg.substring(16));
				FBLog.i("shadertoy", "received message <" + msg + ">");
			}
			else if (msg.equals("searchShaders")) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						searchShaderDialog(context);
					}
				});
			}
			else if (msg.equals("ResNative8th")) {
				// Each resolution choice sets the divisor and rebuilds the picked scene at once;
				// on 1080x1920, ResNative4th gives 270x480 passes.
				divide = 8;
				reloadLastShaderToy();
			}
			else if (msg.equals("ResNative4th")) {
				divide = 4;
				reloadLastShaderToy();
			}
			else if (msg.equals("ResNativeHalf")) {
				divide = 2;
				reloadLastShaderToy();
			}
			else if (msg.equals("ResNativeFull")) {
				divide = 1;
				reloadLastShaderToy();
			}	
		}
	}

	/**
	 * Builds a full-screen strip in clip space in the order bottom-left, bottom-right, top-left,
	 * top-right, so the four vertices form two triangles and texture coordinates run 0 to 1 across
	 * the screen.
	 */
	void createMyQuad() {
		glBegin(GLES30.GL_TRIANGLE_STRIP);
		glTexCoord2f(0f, 0f);
		glVertex3f(-1f, -1f, 0.001f);
		glTexCoord2f(1f, 0f);
		glVertex3f(1f, -1f, 0.001f);
		glTexCoord2f(0f, 1f);
		glVertex3f(-1f, 1f, 0.001f);
		glTexCoord2f(1f, 1f);
		glVertex3f(1f, 1f, 0.001f);
		glEnd();
		compileElemArrays();
	}
	
	/**
	 * Picks one asset whose name starts with st_ by effectIndex and writes a copy of
	 * screenquad.glsl that names it in place of shadertoy_effect.glsl.
	 */
	void createActualScreenQuadShader(){
		String sh = FBUtils.loadAsset2String("screenquad.glsl");

		String[] st_shaders = null;
		try {
			st_shaders = FBMain.getInstance().context.getAssets().list("");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		int stNum = 0;
		for (int i = 0; i < st_shaders.length; i++) {
			if (st_shaders[i].startsWith("st_")) {
				stNum++;
			}
		}

		int actIndex = -1;
		int cnt = 0;
		for (int i = 0; i < st_shaders.length; i++) {
			if (st_shaders[i].startsWith("st_")) {
				cnt++;
				actIndex = i;
				// Stops at the st_ asset numbered (effectIndex mod stNum) + 1: with three such
				// assets and effectIndex 4, 4 % 3 = 1 and the loop stops at the second. A negative
				// effectIndex gives a negative remainder, so the first st_ asset is taken.
				if (cnt > effectIndex % stNum) {
					break;
				}
			}
		}
		FBUtils.saveString2File(sh.replace("shadertoy_effect.glsl", st_shaders[actIndex]), "screenquad_actual.glsl");		
	}
	
	/**
	 * Clears actShadertoyID, so nothing is rebuilt by a resolution change until the user picks a
	 * shader.
	 */
	void initScene() {
		FBUtils.checkGlError("FBGame.initScene begin");

		String shadertoyID = "";
		actShadertoyID = shadertoyID;
		boolean videoInputs = false;
		if(videoInputs){
			createShadertoyScene(shadertoyID);
			stsc.print("");
		}

		FBUtils.checkGlError("FBGame.initScene end");
	}
	
	/**
	 * The command has the form "browseshaders <sort> <offset> [query]". Because the command is
	 * split on spaces, only the first word of a query reaches the URL. numShaders[0] receives the
	 * total result count. The method returns up to ShadersPerPage items starting at offset, or
	 * null when the list can't be downloaded or read, or the first slot is already past the end.
	 */
	private List<Map<String, Object>> dialogShaderToyMenu(String command, int[] numShaders){
		FBLog.i("dialogShaderToyMenu", "begin");
		
		final Context context = getMain().context;
		
		String[] args = command.split(" ");
		String queryStr = "";
		if(args.length>3)
			queryStr = "/query/" + Uri.encode(args[3]);
		int offs = Integer.parseInt(args[2]);

		context.deleteFile("all_hot.json"); // a failed download must not show the last list
		FBUtils.downloadFile(gf_shadertoyServer + "/api/v1/shaders" + queryStr + "?sort=" + args[1] + "&key=YOUR_SHADERTOY_KEY", "all_hot.json");
		String s = FBUtils.loadFile2String("all_hot.json");
		if (s == null) // the download failed
			return null;
		JSONObject jo = null;
		try {
			jo = new JSONObject(s);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		// The "Results" array holds shader IDs; its length is the total that drives the Next
		// button.
		final JSONArray shaderIDs = jo.optJSONArray("Results");
		if(numShaders != null)
			numShaders[0] = shaderIDs.length();
		List<Map<String, Object>> shaderInfoMap = new ArrayList<Map<String, Object>>();
		int i;
		for (i = 0; i < ShadersPerPage; i++) {
			// Progress per slot: with five per page, slot 0 reports 20 and slot 4 reports 100.
			int percent = (i+1)*100/ShadersPerPage;
			uiMessages.offer("progress " + percent);
			
			FBLog.i("dialogShaderToyMenu", "add item " + i);
			// optString returns an empty string past the end of the array, which ends the page
			// early.
			String shID = shaderIDs.optString(i+offs);
			if(shID.equals(""))
				break;
		
			// These two IDs are left out of the list, but each still uses up one slot of the page.
			if(shID.equals("XldXRN") || shID.equals("MttXRN"))
				continue;
			// The defaults stay when the scene JSON can't be parsed, because createShadertoyScene
			// writes into these arrays only after parsing succeeds.
			String[] userName = new String[1];
			String[] shaderName = new String[1];
			userName[0] = "User"; 
			shaderName[0] = "Descrition";
			// The preview issues GL calls, so this must run on the thread that owns the GL
			// context.
			Bitmap bm = createShaderPreviewBitmap(shID, shaderName, userName);

			Map<String, Object> item = new HashMap<String, Object>(4);
			item.put("ShaderID", shID);
			item.put("ShaderName", shaderName[0]);
			item.put("UserName", userName[0]);
			item.put("ShaderPreview", bm);
			shaderInfoMap.add(item);

			uiMessages.offer("progress " + percent);			
		}
		uiMessages.offer("progress 100");
		// i stays 0 only when the first slot is already past the end of the results.
		if(i==0)
			shaderInfoMap = null;
		return shaderInfoMap;
	}
	
	/**
	 * "Next" appears only while offs + ShadersPerPage < numShaders, and "Prev" only when offs >
	 * 0. Prev clamps the new offset at 0. Both buttons rebuild the command and keep the query
	 * token.
	 */
	private void dialogShaderToyMenuUi(final List<Map<String, Object>> shaderInfoMap, final String command, final int numShaders){
		int offs = Integer.parseInt(command.split(" ")[2]);
		final Context context = getMain().context;
		final ListView listView = new ListView(context);
		FBLog.i("dialogShaderToyMenu", " creating builder");
		final AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(getParent()!=null ? getParent().getName() : getName() )
		.setView(listView)
		.show();
		
		// With offs 5 and 12 results, 10 < 12 shows Next, which requests offset 10; from offs 10,
		// 15 < 12 fails and Next is hidden.
		if(offs + ShadersPerPage < numShaders){
			Button btnLoadMore = new Button(context);
			btnLoadMore.setText("Next >>");
			btnLoadMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String[] args = command.split(" ");
					String cmd = args[0] + " " + args[1];
					int offs = Integer.parseInt(args[2]); 
					int newOffs = offs+ShadersPerPage;
					cmd += " " + newOffs;
					if(args.length>3)
						cmd += " " + args[3];
					if(offs != newOffs){
						dialog.cancel();
						((FBAppActivity) getMain().context).pushMessage(cmd);
					}
				}
			});
			listView.addFooterView(btnLoadMore);
		}
	
		if(offs>0){
			Button btnPrev = new Button(context);
			btnPrev.setText("<< Prev");
			btnPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String[] args = command.split(" ");
					String cmd = args[0] + " " + args[1];
					int offs = Integer.parseInt(args[2]); 
					// From offs 3, Prev gives max(-2, 0) = 0.
					int newOffs = Math.max(offs-ShadersPerPage, 0);
					cmd += " " + newOffs;
					if(args.length>3)
						cmd += " " + args[3];
					// This dialog is cancelled before the command is queued, so the new page opens
					// in a new dialog.
					if(offs != newOffs){
						dialog.cancel();
						((FBAppActivity) getMain().context).pushMessage(cmd);
					}
				}
			});
			// Added as a header, so list positions shift by one; the click handler below relies on
			// id instead of position.
			listView.addHeaderView(btnPrev);
		}

		// Keys bind to views in order: ShaderPreview to the image view and the other three to text
		// views.
		SimpleAdapter sa = new SimpleAdapter(context, shaderInfoMap,
				R.layout.shader_preview_list, new String[] { "ShaderPreview", "ShaderID", "ShaderName", "UserName" },
				// field_ids
				new int[] { R.id.ShaderPreview, R.id.ShaderID, R.id.ShaderName, R.id.UserName });

		SimpleAdapter.ViewBinder vb = new SimpleAdapter.ViewBinder() {
			// A Bitmap's toString starts with its class name, which is how the image field is
			// recognised; returning false for any other value lets SimpleAdapter bind the text
			// itself.
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean bound = false;

				FBLog.i("setViewValue", textRepresentation);

				// if binding element is ImageView
				if (textRepresentation.startsWith("android.graphics.Bitmap")) {
					((ImageView) view).setImageBitmap((Bitmap) data);
					bound = true;
				}
				return bound;
			}
		}; // ViewBinder()

		// set custom view binder
		sa.setViewBinder(vb);

		listView.setAdapter(sa);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// SimpleAdapter uses the row index as id, and ListView subtracts header rows, so
				// id indexes shaderInfoMap even while Prev is shown.
				String shid = (String)shaderInfoMap.get((int) id).get("ShaderID");
				actShadertoyID = shid;
				((FBAppActivity) getMain().context).pushMessage("createShaderToy " + shid);
				FBLog.i("shadertoy", "sending message <createShaderToy " + shid + ">");
			}
		});		

		dialog.show();
		FBLog.i("dialogShaderToyMenu", "builder displayed");
	}
	
	/**
	 * Shows shadertoy.txt with clickable web and mail links; Start queues the first browse
	 * command, sorted hot from offset 0.
	 */
	void shadertoyStartDialog(final Context context){
		SpannableString s = new SpannableString(FBUtils.loadAsset2String("shadertoy.txt"));
		TextView message = new TextView(context);        
		Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		message.setText(s);
		message.setMovementMethod(LinkMovementMethod.getInstance());
		
		new AlertDialog.Builder(getMain().context)
		.setTitle("Shadertoy for Android")
		.setView(message)
		.setPositiveButton("Start", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				((FBAppActivity) context).pushMessage("browseshaders hot 0");
			}
		})
		.show();		
	}

	/**
	 * Renders one frame of the shader into a 64x40 offscreen buffer and converts it to a Bitmap.
	 */
	Bitmap createShaderPreviewBitmap(String sceneID, String[] shaderName, String[] userName){
		int prevW = 64;
		int prevH = 40;
		FBObject scene = new FBObject();
		// noVids swaps camera and video inputs for still images; the call also resets the shared
		// m_timeSec and m_frameCnt.
		createShadertoyScene(sceneID, prevW, prevH, scene, shaderName, userName, true);
		
		// Enabled around update and render so that glReadPixels below reads from this buffer.
		FBFrameBuffer previewFB = new FBFrameBuffer(prevW, prevH, false);
		previewFB.enable();
		scene.update();
		// Fixed inputs with time 0, delta 0.03, frame 0 and no mouse make each preview one still
		// frame.
		setShadertoyParameters(scene, 0.0f, 0.03f, 0, 0, 0, 0, 0, 63*32, 11, 6, 12*60*60);
		scene.render();
		byte b[] = new byte[prevW*prevH*4];
		int bt[] = new int[prevW*prevH];
		ByteBuffer bb = ByteBuffer.wrap(b);
		((Buffer) bb).position(0);
		GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
		GLES30.glReadPixels(0, 0, prevW, prevH, GLES30.GL_RGBA,
				GLES30.GL_UNSIGNED_BYTE, bb);
		FBUtils.checkGlError("createShaderPreviewBitmapgl - glReadPixels");
		int i, j, k;
		// GL rows start at the bottom, bitmap rows at the top
		for (i = 0, k = 0; i < prevH; i++, k++) {
			for (j = 0; j < prevW; j++) {
				int idx = (i*prevW + j)*4;
				// & 0xFF turns each signed byte into 0 to 255 before it is shifted.
				int cr = b[idx+0] & 0xFF;
				int cg = b[idx+1] & 0xFF;
				int cb = b[idx+2] & 0xFF;
				// Packs opaque ARGB and ignores the alpha that was read; GL row 0 lands in bitmap
				// row 39.
				bt[(prevH-k-1)*prevW + j] = 0xFF000000 + (cr << 16) + (cg << 8) + cb;
			}
		}

		Bitmap bm = Bitmap.createBitmap(bt, prevW, prevH, Bitmap.Config.ARGB_8888);
		// Both are released once the pixels are copied, since createBitmap keeps its own copy of
		// the colours.
		previewFB.disable();
		previewFB.releaseRec();
		scene.releaseRec();
		return bm;
	}
	
	/**
	 * Active full-screen scene. It is null until the first createShaderToy command, and render and
	 * update skip it while null.
	 */
	private FBObject stsc = null;
	
	void createShadertoyScene(String sceneID) {
		// Pass buffers are sized screen/divide, for example 1080 / 2 = 540 wide.
		int fbWidth = getMain().getWidth()/divide, fbHeight = getMain().getHeight()/divide;
		
		// The previous scene is freed before it is replaced.
		if(stsc != null){
			stsc.releaseRec();
		}
		stsc = new FBObject();

		stsc.setName("ShadertoyScene");
		createShadertoyScene(sceneID, fbWidth, fbHeight, stsc, null, null, false);
	}

	/**
	 * Reads the shader JSON, downloaded for a plain ID or taken from assets or internal files for
	 * a name ending in .json. It builds one framebuffer per non-sound pass under stsc, then a
	 * final quad that shows the image pass. When not null, shaderName and userName receive the
	 * info name and username.
	 */
	void createShadertoyScene(String sceneID, int fbWidth, int fbHeight, FBObject stsc, String[] shaderName, String[] userName, boolean noVids) {
		// Reset here so a new scene starts at iGlobalTime 0 and iFrame 0.
		m_timeSec = 0.0;
		m_frameCnt = 0;
		boolean shaderErr = false;
		
		FBUtils.checkGlError("createShadertoyScene begin");
		JSONObject jo = null;
		try {
			String s = null;
			boolean ldemo = false;
			if (!sceneID.endsWith(".json")) {
				FBUtils.downloadFile(gf_shadertoyServer + "/api/v1/shaders/" + sceneID + "?key=YOUR_SHADERTOY_KEY", sceneID + ".json");
				if (!ldemo)
					s = FBUtils.loadFile2String(sceneID + ".json");
			} else {
				String fname = sceneID + ".json";
				if (sceneID.endsWith(".json"))
					fname = sceneID;
				if (!ldemo)
					s = FBUtils.loadAsset2String(fname);
				if (s == null)
					s = FBUtils.loadFile2String(fname);
				{
					String s2 = FBUtils.loadAsset2String("XXXCODEXXX.glsl");
					s = s.replace("XXXCODEXXX", s2);
				}
			}
			jo = new JSONObject(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// After a parse error jo stays null and no child is added to stsc.
		if (jo != null) {
			jo = jo.optJSONObject("Shader");
			if(shaderName != null){
				shaderName[0] = jo.optJSONObject("info").optString("name");
			}
			if(userName != null){
				userName[0] = jo.optJSONObject("info").optString("username");
			}
			for (int i = 0; i < jo.optJSONArray("renderpass").length(); i++) {
				JSONObject rp = jo.optJSONArray("renderpass").optJSONObject(i);

				// Sound passes are skipped; every other pass gets its own framebuffer.
				if (!rp.optString("type").equals("sound")) {

					JSONArray inputs = rp.optJSONArray("inputs");

					int id = rp.optJSONArray("outputs").optJSONObject(0).optInt("id");
					int channel = rp.optJSONArray("outputs").optJSONObject(0).optInt("channel");

					String code = rp.optString("code");

					// For example, type image with output id 37 gives image_37, which the
					// finalFBTex regex later matches; buffer passes give the buffer_<id> names
					// that inputs refer to.
					String passName = rp.optString("type").replace(" ", "_") + "_"
							+ Integer.toString(id);

					FBUtils.saveString2File(code, "shadertoy_" + passName
							+ ".glsl");

					// The pass code is reached through the shared wrapper by swapping its include
					// name for this pass's file.
					String passShaderSrc = FBUtils.loadAsset2String(
							"shadertoy_screenquad.glsl").replace(
							"shadertoy_effect.glsl",
							"shadertoy_" + passName + ".glsl");

					// Every pass but image asks for a float target; when that framebuffer is
					// incomplete it is rebuilt as a non-float one.
					boolean useFloat = true;
					if (rp.optString("type").equals("image"))
						useFloat = false;

					FBUtils.checkGlError("createShadertoyScene before new fb");
					FBFrameBuffer fb = new FBFrameBuffer(fbWidth, fbHeight, useFloat);
					if (!fb.isComplete()) {
						useFloat = false;
						fb.release();
						fb = new FBFrameBuffer(fbWidth, fbHeight, useFloat);
					}
					stsc.addChild(fb, passName);

					fb.addChild(new FBQuad(), passName + "_quad");

					// Four 2x2 placeholders fill channel slots 0 to 3, so an unused channel still
					// has a texture and setChild below can replace a slot by its channel number.
					fb.getLastChild().addChild(new FBTexture(2, 2), passName + "_iChannel0_empty");
					fb.getLastChild().addChild(new FBTexture(2, 2), passName + "_iChannel1_empty");
					fb.getLastChild().addChild(new FBTexture(2, 2), passName + "_iChannel2_empty");
					fb.getLastChild().addChild(new FBTexture(2, 2), passName + "_iChannel3_empty");

					String src = "";
					String ctype = "";
					for (int j = 0; j < inputs.length(); j++) {

						src = inputs.optJSONObject(j).optString("src");
						ctype = inputs.optJSONObject(j).optString("ctype");
						channel = inputs.optJSONObject(j).optInt("channel");
						int iid = inputs.optJSONObject(j).optInt("id");
						// An input is flipped only when its sampler's vflip reads "true".
						boolean flipY = inputs.optJSONObject(j).optJSONObject("sampler").optString("vflip").equals("true");

						if (ctype.equals("cubemap")) {
							// The six faces are named by swapping _0 for _0 to _5, and a face is
							// downloaded only when it is missing from internal storage.
							String dst0 = new File(src).getName();
							for (int k = 0; k < 6; k++) {
								String dst = dst0.replace("_0", "_" + k);
								if (!FBUtils.fileExistsInternal(dst))
									FBUtils.downloadFile(gf_shadertoyServer
											+ src.replace("_0", "_" + k), dst);
							}

							FBTexture cubeTex = new FBTexture(
									dst0,
									dst0.replace("_0", "_1"),
									dst0.replace("_0", "_2"),
									dst0.replace("_0", "_3"),
									dst0.replace("_0", "_4"),
									dst0.replace("_0", "_5"));

							fb.getLastChild().setChild(channel, cubeTex, passName + "_iChannel" + channel + "_cubetex");

							// Any sampler2D declaration of this channel in the wrapper is
							// rewritten to samplerCube.
							passShaderSrc = passShaderSrc
									.replace(
											"sampler2D iChannel"
													+ channel,
											"samplerCube iChannel"
													+ channel);

							FBUtils.checkGlError("createShadertoyScene cubemap");

						} else if (ctype.equals("keyboard")) {
							FBTexture tex = new FBTexture(getMain().keyboardTex);
							fb.getLastChild().setChild(channel, tex, passName + "_iChannel" + channel + "_kb");

						} else if (ctype.equals("webcam")) {

							FBTexture vTex;
							// Previews use a still image in place of a live camera.
							if(noVids){
								FBTexture tex = new FBTexture("asset:cam_prev.png");
								if(flipY)
									FBUtils.textureFlipY(tex);
								vTex = tex;
							}
							else{
								CamTexture tex = new CamTexture();
								// Only the y part of flipXY is set; x stays 0.
								if (flipY)
									tex.setParameter("flipXY", 0f, flipY ? 1.0f : 0.0f);
								vTex = tex;
							}
							fb.getLastChild().setChild(channel, vTex, passName + "_iChannel" + channel + "_cam");
							FBUtils.checkGlError("createShadertoyScene webcam");

						} else if (ctype.equals("video")) {
							FBTexture vTex;
							if(noVids){
								FBTexture tex = new FBTexture("asset:vid_prev.png");
								if(flipY)
									FBUtils.textureFlipY(tex);
								vTex = tex;
							}
							else{
								VideoTexture tex = new VideoTexture(gf_shadertoyServer + src);
								if (flipY)
									tex.setParameter("flipXY", 0f, flipY ? 1.0f : 0.0f);
								vTex = tex;
							}
							fb.getLastChild().setChild(channel, vTex, passName + "_iChannel"
									+ channel + "_vid");

							FBUtils.checkGlError("createShadertoyScene video");

						} else if (ctype.equals("texture")) {
							FBTexture tex;

							{
								String dst = new File(src).getName();

								// Textures are cached by file name in internal storage and
								// downloaded only on first use.
								if (!FBUtils.fileExistsInternal(dst)) {
									FBLog.i("downloading file", src);
									FBUtils.downloadFile(gf_shadertoyServer + src, dst);
								}

								FBLog.i("loading file to tex", dst);
								tex = new FBTexture(dst);
								if (flipY)
									FBUtils.textureFlipY(tex);
							}

							fb.getLastChild()
									.setChild(channel, tex, passName + "_iChannel"
											+ channel + "_tex");

							FBUtils.checkGlError("createShadertoyScene texture");
						} else if (ctype.equals("buffer")) {
							// A reference by regex rather than a direct link, so a pass can read
							// itself or a buffer built later in this loop; setShadertoyParameters
							// resolves it.
							fb.getLastChild()
									.setChild(
											channel,
											new FBReference("regex:^buffer_"
													+ Integer.toString(iid) + "$"),
											passName + "_iChannel" + channel
													+ "_fb");

							FBUtils.checkGlError("createShadertoyScene buffer");
						} else {

							// Any other input type gets a 16x16 black texture.
							fb.getLastChild().setChild(channel,
									new FBTexture(16, 16, 0.0f, 0.0f, 0.0f),
									passName + "_iChannel" + channel + "_dummy");

							FBUtils.checkGlError("createShadertoyScene empty");
						}
					}

					FBUtils.checkGlError("createShadertoyScene 7");

					FBUtils.saveString2File(passShaderSrc,
							"shadertoy_screenquad_" + passName + ".glsl");

					FBShader passShader = new FBShader(
							"asset:shadertoy_screenquad_" + passName + ".glsl");
					// One failed pass switches the final output to the error shader.
					if(!passShader.ok())
						shaderErr = true;

					// Added at index 0 only after the setChild calls, which used channel numbers
					// as child indices.
					fb.getLastChild().addChild(0, passShader, passName + "_shader");
				}
			}

			FBUtils.checkGlError("createShadertoyScene 5");

			// Built after every pass, and its finalFBTex reference finds the image pass
			// framebuffer by name.
			stsc.addChild(new FBQuad(), "finalQuad");
			if (shaderErr)
				stsc.getLastChild().addChild(
						new FBShader("asset:screrror.glsl"), "finalShader");
			else
				stsc.getLastChild().addChild(
						new FBShader("asset:scrreplace.glsl"), "finalShader");

			// resolution, image texture
			stsc.getLastChild().addChild(new FBReference("regex:^image_\\d+$"), "finalFBTex");

			FBUtils.checkGlError("createShadertoyScene end");

		}
	}

	public boolean checkMoved() {
		return movedFlag;
	}

	public boolean checkZoomed() {
		return zoomedFlag;
	}

	Texture makePlainTex(float r, float g, float b) {
		return new Texture(2, 2, r, g, b);
	}

	void updatePress() {
		if (checkLongPress()) {
			FBLog.i("updatePress", "#########################################longPress");
		}
	}

	/**
	 * Held over one second with little movement: on 1080x1920, WH is 1500 and the limit is 0.007 *
	 * 1500 = 10.5 pixels.
	 */
	public boolean checkLongPress() {
		float WH = 0.5f * (getMain().getWidth() + getMain().getHeight());
		return lastPressTime > lastReleaseTime
				&& FBUtils.time_s() - lastPressTime > 1.0
				&& pressMaxDelta / WH < 0.007f;
	}

	private float pressx = 0.0f;
	private float pressy = 0.0f;
	/**
	 * pressMaxDelta is the largest single-axis move since the press began and is reset on release.
	 */
	private float pressx0, pressy0, pressMaxDelta = 0.0f;
	private boolean placeCueBallMode = false;
	private double lastPressTime = 0.0, lastReleaseTime = 0.0;
	private Map<String, float[]> ballInitPos = new HashMap<String, float[]>();
	private boolean movedFlag = false, zoomedFlag = false, cueBallMovedFlag = false, cueBallFocusFlag = false, anyBallFocusFlag = false,
			dummyMode = false;

	/**
	 * Looks up children named screenShader, camTex and randTex, and reloads the shader once when
	 * reloadShader is set.
	 */
	private void updateShaderCam() {
		FBShader sh = (FBShader) getObjByName("screenShader");
		if (reloadShader) {
			reloadShader = false;
			sh.reload();
		}

		FBTexture vidTex = (FBTexture) getObjByName("camTex");
		FBTexture randTex = (FBTexture) getObjByName("randTex");
		// camFrontBack below 0.5 selects camera ID 1; otherwise ID 0.
		if (vidTex instanceof CamTexture) {
			if (camFrontBack < 0.5f)
				((CamTexture) vidTex).setID(1);
			else
				((CamTexture) vidTex).setID(0);
		}

		sh.apply();

		FBLog.i("render", "screenSize = " + Integer.toString(getMain().getWidth())
				+ "x" + Integer.toString(getMain().getHeight()));
		sh.setParameter("screenSize", getMain().getWidth(), getMain().getHeight());
		sh.setParameter("tex0Size", vidTex.getWidth(), vidTex.getHeight());
		sh.setParameter("tex1Size", randTex.getWidth(), randTex.getHeight());
		sh.setParameter("timeSec", (float) m_timeSec);

		sh.setParameter("mousePos", pressx, pressy);
		// Sent inverted, so camscalemin (0) arrives as 1.
		sh.setParameter("camScaleMinMax", 1.0f - camScaleMinMax);

		sh.remove();
	}
	
	/**
	 * Clock reading of the previous frame; 0 means no frame has run yet.
	 */
	private double m_lastTimeSec = 0.0;
	/**
	 * Seconds since the scene was built, passed as iGlobalTime.
	 */
	private double m_timeSec = 0.0;
	private double m_timeDeltaSec = 0.0;
	private int m_frameCnt = 0;
	
	/**
	 * Fills uniforms from live state: the accumulated clock, the last touch point, and the current
	 * date with seconds since midnight.
	 */
	private void setShadertoyParameters(FBObject o) {
		float clickx = pressx;
		float clicky = pressy;
		
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);  
		// Calendar months count from 0, so January is passed as 0.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);
		// For example, 14:05:30 gives 50400 + 300 + 30 = 50730.
		int timeInSec = hour*60*60 + min*60 + sec;
		// Touch y counts from the top, so it is flipped to count from the bottom, and the xy and
		// zw pairs both carry the same point.
		setShadertoyParameters(o, (float)m_timeSec, (float)m_timeDeltaSec, m_frameCnt, pressx, getMain()
				.getHeight() - pressy, clickx, getMain().getHeight() - clicky, year,
				month, day, timeInSec);
	}
	
	/**
	 * Sets uniforms on the shader among o's direct children, using the textures among those
	 * children as channels in child order. It then recurses into every child, so one call from the
	 * root covers the whole tree.
	 */
	private void setShadertoyParameters(FBObject o, float iGlobalTime,
			float iTimeDelta, int iFrame, float iMouseXFR, float iMouseYFR, float iMouseZFR, float iMouseWFR,
			float iDateYear, float iDateMonth, float iDateDay, float iDateSec) {
		FBShader sh = null;
		List<FBTexture> tex = new ArrayList<FBTexture>();
		float[] iChannelResolution = new float[12];
		int i = 0;
		while (true) {
			FBObject ch = o.getChild(i);
			if (ch == null)
				break;
			// References are resolved first, so a referenced object is classed by what it points
			// to.
			if (ch instanceof FBReference)
				ch = ((FBReference) ch).getReference();

			if (ch != null) {
				if (ch instanceof FBShader)
					sh = (FBShader) ch;
				if (ch instanceof FBTexture)
					tex.add((FBTexture) ch);
			}
			i++;
		}

		// Nodes without a shader set nothing and only recurse.
		if (sh != null) {
			FBUtils.checkGlError("before sh.apply");

			sh.apply();
			FBUtils.checkGlError("after sh.apply");

			for (int j = 0; j < tex.size(); j++) {
				// Three floats per channel with the third left 0; twelve floats cover four
				// channels.
				iChannelResolution[j * 3 + 0] = tex.get(j).getWidth();
				iChannelResolution[j * 3 + 1] = tex.get(j).getHeight();

				sh.setParameter("tex" + j + "Size", tex.get(j)
						.getWidth(), tex.get(j).getHeight());

				tex.get(j).bind();
				// Each channel texture is switched to linear filtering on every call.
				GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
						GLES30.GL_TEXTURE_MIN_FILTER,
						GLES30.GL_LINEAR);
				GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
						GLES30.GL_TEXTURE_MAG_FILTER,
						GLES30.GL_LINEAR);
			}
			FBUtils.checkGlError("after gathering res params");

			// iResolution is the image pass size when one exists, else screen/divide, so every
			// pass in the tree gets the same value.
			FBFrameBuffer imageFB = (FBFrameBuffer) o
					.getRoot().getObjByName(
							"regex:^image_\\d+$");

			int W = getMain().getWidth() / divide;
			int H = getMain().getHeight() / divide;
			if (imageFB != null)
				W = imageFB.getWidth();
			if (imageFB != null)
				H = imageFB.getHeight();

			// Screen size, used to scale the mouse: with W 540 and W0 1080, a touch at x 540
			// becomes 270.
			int W0 = getMain().getWidth();
			int H0 = getMain().getHeight();

			sh.setParameter("iResolution", W, H, 0.0f);
			sh.setParameter("iGlobalTime", iGlobalTime);
			sh.setParameter("iTimeDelta", iTimeDelta);
			sh.setUniform1i("iFrame", iFrame);
			sh.setParameter3v("iChannelResolution", 4,
					iChannelResolution);
			// The sampler uniforms are set to texture units 0 to 3.
			sh.setUniform1i("iChannel0", 0);
			sh.setUniform1i("iChannel1", 1);
			sh.setUniform1i("iChannel2", 2);
			sh.setUniform1i("iChannel3", 3);

			// mouse position scaled from screen to framebuffer resolution
			sh.setParameter("iMouse", W * iMouseXFR / W0, H * iMouseYFR / H0,
					W * iMouseZFR / W0, H * iMouseWFR / H0);
			sh.setParameter("iDate", iDateYear, iDateMonth, iDateDay, iDateSec);
			sh.setParameter("iSamplerate", 44096.0f);
			
			FBUtils.checkGlError("after setting params");

			sh.remove();
			FBUtils.checkGlError("after removing shader");

		}

		i = 0;
		while (true) {
			FBObject ch = o.getChild(i);
			if (ch == null)
				break;
			setShadertoyParameters(ch);
			i++;
		}
	}

	/**
	 * The camera choice is applied to the first node whose name ends in _cam before the uniforms
	 * are set.
	 */
	private void updateShaderToyScene() {
		FBTexture camTex = (FBTexture) stsc
				.getObjByName("regex:^.*_cam$");

		if (camTex instanceof CamTexture) {
			if (camFrontBack < 0.5f)
				((CamTexture) camTex).setID(1);
			else
				((CamTexture) camTex).setID(0);
		}

		setShadertoyParameters(stsc);

	}
	
	private boolean init = false;

	@Override
	public void render() {
		FBUtils.checkGlError("begin stsc.render");

		double t = FBUtils.time_s();
		m_timeDeltaSec = t - m_lastTimeSec;
		// The first frame only stores the clock, because its delta counts from 0; time therefore
		// starts at 0.
		if(m_lastTimeSec != 0.0)
			m_timeSec += m_timeDeltaSec;
		m_lastTimeSec = t;
		
		long date = System.currentTimeMillis();

		// The start dialog is posted only once.
		if (!init) {
			final Context context = getMain().context;
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					shadertoyStartDialog(context);
				}
			});
			init = true;
		}

		{

			// The scene is drawn before the base render.
			if (stsc != null) {
				updateShaderToyScene();
				FBUtils.checkGlError("before stsc.render");
				stsc.render();
			}

		}

		super.render();

		long dt = System.currentTimeMillis() - date;
		FBLog.e("render:", "FBGAME: " + dt + " ms");
		FBUtils.checkGlError("end stsc.render");
		
		// Counts rendered frames for iFrame.
		m_frameCnt++;
	}

	@Override
	public void update() {
		// The scene updates before commands are drained, so a scene rebuilt in this call is first
		// updated on the next one.
		if (stsc != null) {
			stsc.update();
		}

		updateOptionsMenu();
		super.update();
	}

	public void applyPreFrame() {
		GL10 gl = getMain().gl;

		// Without a GL10 handle only the buffers are cleared; otherwise fixed-function lighting is
		// set up with two white lights.
		if (gl == null) {
			GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT
					| GLES30.GL_DEPTH_BUFFER_BIT);
		} else {

			float[] white = { 1.0f, 1.0f, 1.0f, 1.0f };
			float[] amb = { 0.1f, 0.1f, 0.1f, 1.0f };
			gl.glClear(GLES30.GL_COLOR_BUFFER_BIT
					| GLES30.GL_DEPTH_BUFFER_BIT);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_LIGHTING);
			gl.glEnable(GL10.GL_LIGHT0);
			gl.glEnable(GL10.GL_LIGHT1);
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, white, 0);
			gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, white, 0);
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, amb, 0);
			gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, amb, 0);
			// w = 0 makes these directional lights, from (0, -1, 4) and (0, 1, 4).
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, new float[] { 0, -1,
					4.0f, 0.0f }, 0);
			gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, new float[] { 0, 1,
					4.0f, 0.0f }, 0);
		}
	}

	public void applyPostFrame() {

	}

	@Override
	public boolean click(float x, float y) {
		// The top tenth of the screen, 192 px on a 1920-high screen, opens the action mode only
		// when a callback is set and none is active.
		if (y < getMain().getHeight() * 0.1) {
			if (mActionModeCallback == null || mActionMode != null)
				return false;
			mActionMode = ((Activity) getMain().context)
					.startActionMode(mActionModeCallback);
			return true;
		} else {
			// A tap on the left half steps effectIndex down and one on the right steps it up; the
			// click then goes to every child.
			if (x < getMain().getWidth() * 0.5) {
				effectIndex--;
			} else {
				effectIndex++;
			}

			int i = 0;
			while (true) {
				FBObject ch = getChild(i);
				if (ch == null)
					break;
				ch.click(x, y);
				i++;
			}
		}
		return true;
	}

	private boolean pressed = false;

	@Override
	public void press(float x, float y) {
		FBLog.e("press()", "...................................pressed");
		// Only the first press of a touch records the start time and point; later calls are moves.
		if (!pressed) {
			lastPressTime = FBUtils.time_s();
			pressx0 = x;
			pressy0 = y;
		}
		// x and y moves are checked against the same maximum, so the larger axis wins;
		// checkLongPress reads the result.
		if (lastPressTime > lastReleaseTime && Math.abs(x - pressx0) > pressMaxDelta)
			pressMaxDelta = Math.abs(x - pressx0);
		if (lastPressTime > lastReleaseTime && Math.abs(y - pressy0) > pressMaxDelta)
			pressMaxDelta = Math.abs(y - pressy0);
		pressed = true;
		pressx = x;
		pressy = y;
	}

	@Override
	public void release(float x, float y) {
		FBLog.e("release()", "...................................released");
		pressed = false;
		// Clearing these ends the gesture, so the next press starts a new long-press measurement.
		pressMaxDelta = 0.0f;
		lastReleaseTime = FBUtils.time_s();
		placeCueBallMode = false;
	}

	public void back() {
	}
}
