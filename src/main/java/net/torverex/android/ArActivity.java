/*
 * Shows nearby spots in an augmented-reality view: a camera preview fills the screen, one marker
 * view per spot is placed over it on an absolute layout, and a radar bitmap plots the same spots
 * around the user. A background task gets the device location and the spots within the chosen
 * radius, then on the UI thread draws the radar and adds a clickable marker for each spot.
 * Changing the radius with the seek bar or the arrow buttons reruns that task unless a load is
 * already running. Orientation sensor events rotate the markers and turn the radar heading. One
 * Handler hides the title bar, the distance panel and the tip popup after delays, and user actions
 * repost those messages to restart the timers.
 */
package net.torverex.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import java.util.List;

import net.torverex.android.entity.MyLocation;
import net.torverex.android.entity.ScreenPoi;
import net.torverex.android.entity.Spot;
import net.torverex.android.logic.SpotManager;
import net.torverex.android.map.AmapMapActivity;
import net.torverex.android.map.GoogleMapActivity;
import net.torverex.android.maputils.MapUtil;
import net.torverex.android.service.service;
import net.torverex.android.util.ArTool;
import net.torverex.android.util.PlaceView;

@TargetApi(8)
public class ArActivity extends Activity implements SensorEventListener,
        SurfaceHolder.Callback, OnClickListener {
    /**
     * Delay in ms before the distance panel hides; each interaction removes the pending message
     * and posts it again, so the panel stays up for 5 s after the last touch.
     */
    private static final int DIS_TIME = 5000;
    /**
     * Used as a message code (msg.what) for hiding the distance panel, not as a duration; it only
     * has to differ from the other two codes.
     */
    private static final int DIS_SHOW = 4000;

    private static final int TITLE_HIDE_ID = 1001;
    private static final int POP_SHOW_ID = 1002;
    /**
     * Key of the stored flag that records the tip has been shown, so the tip appears only once.
     */
    private static final String TIP_KEY = "tip";
    /**
     * Shared delay for auto-hiding the title bar and for closing the tip popup.
     */
    private static final int SHOW_TIME = 3000;

    private PopupWindow popupWindow;
    private Button search;
    private EditText keyword;
    private RelativeLayout searchLayout;

    /**
     * Created as a field while the activity is built on the main thread, so its messages run on
     * the UI thread and may touch views. TITLE_HIDE_ID hides the search layout together with the
     * title bar.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == TITLE_HIDE_ID) {
                titleBar.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.INVISIBLE);
            } else if (msg.what == POP_SHOW_ID) {
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }
            } else if (msg.what == DIS_SHOW && dis_lay != null) {
                dis_lay.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Heading at which the markers were last placed; a new heading moves them only when it differs
     * from this by more than 5 degrees. It is reset to 0 whenever a new marker set is built.
     */
    private float currentDegree = 0f;
    /**
     * One-time tip popup, kept apart from popupWindow, which shows spot details.
     */
    private PopupWindow window;
    private RelativeLayout dis_lay;
    private RelativeLayout titleBar;
    private ImageButton dis_left, dis_right;
    private ImageButton titleSearch;

    private SensorManager sensorManager;
    private Sensor sensor;

    private Configuration configuration;
    public DisplayMetrics dm;
    public MyLocation location;

    /**
     * spots and placeViews are parallel: placeViews.get(i) is the marker for spots.get(i), and
     * createView's click handler relies on that index match.
     */
    private List<Spot> spots;
    private List<PlaceView> placeViews;

    private RotateAnimation rotateAnimation;
    private ImageView lineview;

    public static final int ra = 3;

    private Radar radar;
    private TextView dis_text;
    private SeekBar mySeekbar;
    /**
     * Index into distances. It starts at 1, so the first radius is 5 km, and it must match the
     * seek bar's initial setProgress(1).
     */
    private int progress = 1;
    private int[] distances = {2, 5, 10, 20, 30, 50, 100};
    private int dis = distances[progress];
    private SurfaceView surfaceView;
    private SurfaceHolder cameraHolder;
    private Camera camera;
    private Camera.Parameters parameters;
    /**
     * Set only after startPreview, so surfaceDestroyed stops and releases the camera only once a
     * preview has run.
     */
    private boolean isPreview = false;
    private AbsoluteLayout parent;

    private MenuLevel1 menuLevel1;
    private View rdview;

    private CustomProgressDialog dialog;
    private static final String TAG = "AR";

    private SpotManager spotManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ar);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog = CustomProgressDialog.createDialog(this);
        // Full turn about the centre every 3 s. The linear interpolator keeps the sweep speed
        // constant, and a repeat count of -1 repeats it without end.
        rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT,
                0.5f);
        rotateAnimation.setDuration(3000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(-1);
        init();
        // The first load passes false as the last argument of getNearbySpots, while radius changes
        // pass true.
        new ConnectServer().execute(new Boolean[]{false});
        // Starts the hide timer for the distance panel, which is visible when the screen opens.
        handler.sendEmptyMessageDelayed(DIS_SHOW, DIS_TIME);
    }

    private void init() {
        // Screen metrics are read only if no value is set yet; the background task makes the same
        // check.
        if (dm == null) {
            dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
        configuration = getResources().getConfiguration();
        menuLevel1 = (MenuLevel1) findViewById(R.id.customview);
        addTab();
        surfaceView = (SurfaceView) findViewById(R.id.sv);
        cameraHolder = surfaceView.getHolder(); // 得到SurfaceHolder
        // Width and height are swapped, so a 720x1280 portrait screen gives a 1280x720 surface,
        // the landscape shape that camera frames have.
        cameraHolder.setFixedSize(dm.heightPixels, dm.widthPixels); // 设置尺寸,这里把高作为宽
        // Push buffers are needed for camera preview on old platform versions; newer versions
        // ignore this setting.
        cameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // 视频缓存格式
        // From here the surface callbacks drive the camera: surfaceCreated opens it,
        // surfaceChanged starts the preview and surfaceDestroyed releases it.
        cameraHolder.addCallback(this);

        rdview = findViewById(R.id.rdview);
        rdview.setOnClickListener(this);
        radar = (Radar) findViewById(R.id.rd);
        lineview = (ImageView) findViewById(R.id.rd_img);
        lineview.startAnimation(rotateAnimation);
        parent = (AbsoluteLayout) findViewById(R.id.parent);
        parent.setOnClickListener(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // values[0] of this sensor is the azimuth in degrees, which onSensorChanged uses as the
        // heading.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        spotManager = new SpotManager(this);

        // 范围拖动条
        dis_lay = (RelativeLayout) findViewById(R.id.dis_lay);
        // 距离文字显示
        dis_text = (TextView) findViewById(R.id.dis_text);
        mySeekbar = (SeekBar) findViewById(R.id.seek);
        // A max of 6 makes every seek bar position 0..6 a direct index into distances.
        mySeekbar.setMax(distances.length - 1);
        // This equals the field's initial progress, so the listener's equality guard returns early
        // and no extra load starts.
        mySeekbar.setProgress(1);
        mySeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // Any touch on the bar pushes the panel's auto-hide back by another DIS_TIME.
                handler.removeMessages(DIS_SHOW);
                handler.sendEmptyMessageDelayed(DIS_SHOW, DIS_TIME);
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // 防止进度条多次重复刷新
                if (ArActivity.this.progress == progress) {
                    return;
                }
                // Stored before the reload so the arrow buttons in onClick step from the current
                // index.
                ArActivity.this.progress = progress;
                seekBarChange(progress);

            }
        });
        dis_left = (ImageButton) findViewById(R.id.dis_left);
        dis_right = (ImageButton) findViewById(R.id.dis_right);
        dis_left.setOnClickListener(this);
        dis_right.setOnClickListener(this);
        // 标题栏显示
        titleBar = (RelativeLayout) findViewById(R.id.title_layout);
        titleBar.setOnClickListener(this);
        // The title bar shows at start and hides itself after SHOW_TIME.
        handler.sendEmptyMessageDelayed(TITLE_HIDE_ID, SHOW_TIME);

        // 搜索按钮显示
        titleSearch = (ImageButton) findViewById(R.id.rightIcon);
        titleSearch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The pending hide is cancelled so the handler cannot hide the search layout while
                // it is open; closing the search posts the timer again.
                handler.removeMessages(TITLE_HIDE_ID);
                // GONE falls to default and changes nothing; only VISIBLE and INVISIBLE toggle.
                switch (searchLayout.getVisibility()) {

                    case View.VISIBLE:
                        ArTool.hide(searchLayout);
                        rdview.setVisibility(View.VISIBLE);
                        handler.sendEmptyMessageDelayed(TITLE_HIDE_ID, SHOW_TIME);
                        break;
                    case View.INVISIBLE:
                        rdview.setVisibility(View.INVISIBLE);
                        ArTool.show(searchLayout);
                        titleBar.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });
        // search
        searchLayout = (RelativeLayout) findViewById(R.id.searchLayout);
        // The search button's click is handled by this activity's onClick.
        search = (Button) findViewById(R.id.Button_search);
        search.setOnClickListener(this);
        keyword = (EditText) findViewById(R.id.EditText_keyword);
    }

    /**
     * Updates the label and radius, then reloads unless a load is running. For example, progress 3
     * gives "20KM" and dis = 20. If a load is running, the new dis is still kept and the next load
     * uses it.
     */
    private void seekBarChange(int progress) {
        if (progress < distances.length) {
            dis_text.setText(distances[progress] + "KM");
            dis = distances[progress];
            if (!isLoading) {
                new ConnectServer().execute(new Boolean[]{true});
            }
        }
    }


    // ********************************添加tab*************************
    private void addTab() {

        // Adds four tabs. This one opens MainActivity with the "AR" extra set to true and finishes
        // this screen.
        menuLevel1.addTab(getResources().getString(R.string.ambitus),
                R.drawable.btn_list, new OnCustomViewItemClickListener() {
                    @Override
                    public void onClick(CustomViewItemClickEvent event) {
                        Intent it = new Intent(ArActivity.this, MainActivity.class);
                        it.putExtra("AR", true);
                        startActivity(it);
                        overridePendingTransition(R.anim.left_to_right,
                                R.anim.right_to_left);
                        finish();

                    }
                });

        // Opens a map only when spots are loaded, choosing the Google or Amap activity by
        // MapUtil's setting; the transition override runs even when nothing starts.
        menuLevel1.addTab(getResources().getString(R.string.map),
                R.drawable.th_menu_photo, new OnCustomViewItemClickListener() {

                    @Override
                    public void onClick(CustomViewItemClickEvent event) {
                        if (spots != null && spots.size() != 0) {
                            Intent mapIntent = null;
                            if (MapUtil.getMapType(ArActivity.this).equals(MapUtil.MapType.google)) {
                                mapIntent = new Intent(ArActivity.this, GoogleMapActivity.class);
                            } else {
                                mapIntent = new Intent(ArActivity.this, AmapMapActivity.class);
                            }
                            startActivity(mapIntent);
                            finish();
                        }
                        overridePendingTransition(R.anim.left_to_right,
                                R.anim.right_to_left);
                    }
                });

        // Settings opens without finishing, so this screen resumes when the user comes back.
        menuLevel1.addTab(getResources().getString(R.string.more),
                R.drawable.btn_more, new OnCustomViewItemClickListener() {

                    @Override
                    public void onClick(CustomViewItemClickEvent event) {
                        startActivity(new Intent(ArActivity.this,
                                Setting.class));
                        overridePendingTransition(R.anim.left_to_right,
                                R.anim.right_to_left);

                    }
                });
        // The trailing true is passed to addTab for this tab, which stands for the current screen;
        // its click only logs.
        menuLevel1.addTab(getResources().getString(R.string.ar),
                R.drawable.btn_ar_p, new OnCustomViewItemClickListener() {

                    @Override
                    public void onClick(CustomViewItemClickEvent event) {
                        Log.e("g", "g");

                    }
                }, true);

    }

    // *******************************PlaceView***********************************************
    private void createView() {
        // Each listener captures its own final index, so a tap opens details for the matching
        // spot. The name extra is ab_name unless that is empty, in which case the area name is
        // used.
        for (int i = 0; i < placeViews.size(); i++) {
            PlaceView view = placeViews.get(i);
            final int index = i;
            view.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    // Closes any open detail or tip popup before a new detail popup is shown.
                    popupWindowDismiss();
                    Intent it = new Intent(ArActivity.this, ZoneInfoActivity.class);
                    it.putExtra("id", spots.get(index).getId());
                    it.putExtra("name", !spots.get(index).getab_name().equals("") ? spots.get(index).getab_name() : spots.get(index).getArea_name());
                    it.putExtra("address", spots.get(index).getAddress());
                    popupWindow = ArTool.popupWindow(ArActivity.this,
                            spots.get(index), it);
                    popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
                    popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

                }
            });
            view.setLayoutParams(getLayoutParams(i, view));
            // Views are only added here. onPreExecute empties parent first, so reloading never
            // duplicates markers.
            parent.addView(view);
        }
    }

    /**
     * After a rotation the markers are already children of parent, so only their positions are set
     * again.
     */
    private void resetView() {
        for (int i = 0; i < placeViews.size(); i++) {
            PlaceView view = placeViews.get(i);
            view.setLayoutParams(getLayoutParams(i, view));
        }
    }

    /**
     * The point (view.x, view.y) becomes the marker's bottom-centre. For example, x=300, y=500,
     * width 100, height 80 gives left 250 and top 420. Once params exist, that object is reused
     * and only its position changes.
     */
    private AbsoluteLayout.LayoutParams getLayoutParams(int i, PlaceView view) {
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view
                .getLayoutParams();
        if (params == null) {
            params = new AbsoluteLayout.LayoutParams(view.width, view.height,
                    view.x - view.width / 2, view.y - view.height);
        } else {
            params.x = view.x - view.width / 2;
            params.y = view.y - view.height;
        }
        return params;
    }

    /**
     * Maps spots into a rdwidth x rdheight box centred on the user. The background is drawn into a
     * new bitmap of the same size and config because a Canvas needs a mutable bitmap.
     */
    private void drawRadar() {

        // 转换坐标
        int width = (int) getResources().getDimension(R.dimen.rdwidth);
        int height = (int) getResources().getDimension(R.dimen.rdheight);
        ScreenPoi myPoi = new ScreenPoi(1, width / 2, height / 2);
        List<ScreenPoi> radarPois = ArTool.mapPoi2screenPoi(spots, width,
                height, location, myPoi);
        // 绘制雷达
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.map_bg);
        Bitmap bitmapAltered = Bitmap.createBitmap(bmp.getWidth(),
                bmp.getHeight(), bmp.getConfig());
        Canvas canvas = new Canvas(bitmapAltered);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAntiAlias(true);
        canvas.drawBitmap(bmp, 0, 0, paint);

        if (radarPois.size() > 0) {
            for (ScreenPoi poi : radarPois) {
                int i = (int) poi.x;
                int j = (int) poi.y;
                // Each spot becomes a 3x3 block of nine points; a spot at (10,20) covers x 9..11
                // and y 19..21.
                float pts[] = new float[]{i - 1, j - 1, i - 1, j, i - 1, j + 1,
                        i, j - 1, i, j, i, j + 1, i + 1, j - 1, i + 1, j,
                        i + 1, j + 1};
                canvas.drawPoints(pts, paint);

            }
        }

        // The radar gets the finished bitmap and draws it rotated by the heading set in
        // onSensorChanged.
        radar.setBgbmp(bitmapAltered);
    }

    // ********************************传感器实现***********************************
    protected void onResume() {
        // The sensor is registered on every resume and unregistered in onPause, so no sensor
        // events arrive while the screen is hidden.
        super.onResume();
        sensorManager.registerListener(this, sensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        // The tip is offered only once markers exist; tips() itself makes sure it appears just
        // once.
        if (placeViews != null && placeViews.size() > 0) {
            tips();
        }
    }

    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 指南针实现
     */
    public void onSensorChanged(SensorEvent event) {
        // Events are ignored until markers exist. In landscape 90 degrees is added to the heading.
        // For example, with currentDegree 0 and a heading of 12, l_degree is -12, which is beyond
        // 5, so each marker is rotated by -12 about the screen's bottom-centre and currentDegree
        // becomes 12. A heading of 3 leaves the markers in place.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:

                if (placeViews != null && placeViews.size() > 0) {
                    // 方向偏转
                    float degree = event.values[0];
                    // 屏幕方向监听
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        degree = degree + 90;
                    }
                    float l_degree = currentDegree - degree;
                    // 只有偏转5度才转动球
                    if (Math.abs(l_degree) > 5) {
                        for (PlaceView view : placeViews) {
                            ArTool.rotatePoi(dm.widthPixels / 2,
                                    dm.heightPixels, view, l_degree);
                        }
                        resetView();
                        currentDegree = degree;
                    }
                    // 设置方向
                    if (0 <= degree && degree <= 180) {
                        radar.setRound(360 - degree);
                        radar.postInvalidate();
                    } else {
                        radar.setRound(-degree);
                        radar.postInvalidate();
                    }

                }
                break;
        }

    }

    // ***********************************CAMERA******************************************

    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open() opens the default back-facing camera; its parameters are kept for
        // surfaceChanged.
        camera = Camera.open();
        parameters = camera.getParameters();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Picks the supported preview size with the largest width, and the first of equal widths
        // wins; widths 640, 1280, 1280 select the first 1280.
        List<Size> size = parameters.getSupportedPreviewSizes();
        Size better = null;
        for (int i = 0; i < size.size(); i++) {
            if (i == 0) {
                better = size.get(i);
            } else {
                if (better.width < size.get(i).width) {
                    better = size.get(i);
                }
            }
        }

        parameters.setPreviewFrameRate(15); // 每秒15幀
        parameters.setPictureFormat(ImageFormat.JPEG);
        Log.i(TAG, "better.width=" + better.width + "  better.height"
                + better.height);

        // 屏幕方向
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            parameters.setPreviewSize(better.width, better.height);
        } else {
            parameters.setPreviewSize(better.width, better.height);
            if (net.torverex.android.util.Sensor.getAndroidSDKVersion() > 7) {
                camera.setDisplayOrientation(90);
            }
        }

        camera.setParameters(parameters);
        // A failure to attach the display is only logged, and the preview still starts.
        try {
            camera.setPreviewDisplay(cameraHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        camera.startPreview();
        isPreview = true;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null && isPreview) {
            camera.stopPreview();
            camera.release();
        }
    }

    // 消退气泡
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open detail popup first and otherwise shows the exit dialog; back is
        // always consumed, and other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                new ExitDialog(this).show();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Closes both the spot detail popup and the tip popup if either is showing.
     */
    private void popupWindowDismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (window != null && window.isShowing()) {
            window.dismiss();
        }

    }

    public void onClick(View v) {
        // Each id is checked on its own; the arrow branches move the seek bar by one step, which
        // goes through onProgressChanged and seekBarChange. The bounds checks keep progress within
        // 0..6.
        int vid =v.getId();
        if (vid == R.id.dis_left) {
            handler.removeMessages(DIS_SHOW);
            handler.sendEmptyMessageDelayed(DIS_SHOW, DIS_TIME);
            if (progress > 0) {
                mySeekbar.setProgress(progress - 1);
            }
        }
        if (vid == R.id.dis_right) {
            handler.removeMessages(DIS_SHOW);
            handler.sendEmptyMessageDelayed(DIS_SHOW, DIS_TIME);
            if (progress < distances.length - 1) {
                mySeekbar.setProgress(progress + 1);
            }
        }
        // A tap on the radar toggles the distance panel: showing it starts the hide timer and
        // hiding it cancels the timer.
        if (vid == R.id.rdview) {
            if (dis_lay.getVisibility() == View.INVISIBLE) {
                dis_lay.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(DIS_SHOW, DIS_TIME);
            } else {
                dis_lay.setVisibility(View.INVISIBLE);
                handler.removeMessages(DIS_SHOW);
            }
        }
        // A tap on the empty area closes popups and shows the title bar for SHOW_TIME.
        if (vid == R.id.parent) {
            popupWindowDismiss();
            if (titleBar.getVisibility() == View.INVISIBLE) {
                titleBar.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(TITLE_HIDE_ID,
                        SHOW_TIME);
            }
        }

        if (vid == R.id.Button_search) {
            // Input of only whitespace gets the toast. A search runs only when spots are loaded
            // and passes the "tag" and "keyword" extras to MainActivity.
            if (!TextUtils.isEmpty(keyword.getText().toString().trim())) {
                if (spots != null && spots.size() > 0) {
                    Intent intent = new Intent(ArActivity.this,
                            MainActivity.class);
                    intent.putExtra("tag", "ArGuiderActivity");
                    intent.putExtra("keyword", keyword.getText().toString()
                            .trim());
                    Log.w("tag", "ArGuiderActivity");
                    Log.w("keyword", keyword.getText().toString().trim());
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_to_right,
                            R.anim.right_to_left);
                }
            } else {
                Toast.makeText(
                        ArActivity.this,
                        getResources().getString(
                                R.string.cannot_no_input), Toast.LENGTH_SHORT)
                        .show();
            }
        }

        if (vid == R.id.input_delete) {
            keyword.setText("");
        }
    }

    /**
     * If no flag has been stored, the default comes back and the tip shows centred. It closes
     * after SHOW_TIME or when tapped, and the flag is written right away so it never shows again.
     */
    private void tips() {
        String istip = vsapi.getString("status", TIP_KEY, "");
        if (istip.equals("")) {
            View popupWindowView = LayoutInflater.from(ArActivity.this)
                    .inflate(R.layout.tip, null);
            window = new PopupWindow(popupWindowView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            window.showAtLocation(parent, Gravity.CENTER, 0, 0);
            handler.sendEmptyMessageDelayed(POP_SHOW_ID, SHOW_TIME);
            popupWindowView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (window != null && window.isShowing()) {
                        window.dismiss();
                    }
                }
            });
            vsapi.setString("status", TIP_KEY, "istip");
        }
    }

    /**
     * Set and cleared only in the UI-thread callbacks, so seekBarChange can read it safely to skip
     * a second load.
     */
    boolean isLoading = false;
    /**
     * Result codes: 1 means spots were built, 0 means no location or no spots, and -1 means an
     * exception, which shows no message.
     */
    class ConnectServer extends AsyncTask<Boolean, Integer, Integer> {
        /**
         * The loading flag is raised first so a seek bar change during this load does not start
         * another.
         */
        protected void onPreExecute() {
            isLoading = true;
            // Runs on the UI thread before the background work. Old markers and views are dropped
            // so createView adds only the new set.
            if (parent.getChildCount() != 0) {
                parent.removeAllViews();
            }
            if (placeViews != null) {
                placeViews.clear();
            }
        }

        protected Integer doInBackground(Boolean... params) {
            Integer result = null;
            // 获取手机经纬度
            int i = service.Location();
            try {

                if (i != 0) {
                    location = service.myLocation;
                    spots = spotManager
                            .getNearbySpots(ArActivity.this,
                                    null, location, dis,
                                    0, 0, 0, 20, 0, 0, params[0]);
                    if (spots != null && spots.size() >= 1) {
                        if (dm == null) {
                            dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                        }
                        // 转换球坐标
                        placeViews = ArTool.mapPoi2screenPoi4(ArActivity.this, spots);
                        currentDegree = 0;
                        result = 1;
                    } else {
                        result = 0;
                    }
                } else {
                    // 定位失败
                    result = 0;
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
            }
            return result;
        }

        protected void onPostExecute(Integer result) {
            Log.i("js672", "result=" + result);
            // Result 1 draws the radar and then adds the markers; 0 shows the locate-failed toast;
            // -1 shows nothing.
            switch (result) {
                case 1:// 网络获取成功，可以生成相关数据
                    drawRadar();
                    createView();
                    break;
                case 0:// 数据错误
                    Toast.makeText(ArActivity.this,
                            getResources().getString(R.string.locate_failed),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
            // Exceptions from dismissing the dialog are ignored, and the loading flag is cleared
            // last so the next radius change can reload.
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
            isLoading = false;
        }
    }

}
