/*
 * Shows a live camera preview with floating name-and-distance tags for nearby places, a small
 * radar of the same places, and tab menus leading to other screens or to facility searches.
 * onCreate shows a progress dialog and starts ConnectServer, which locates the device, fetches
 * places, and maps them to screen coordinates; its onPostExecute draws the radar and builds one
 * tag per place. Orientation sensor events then rotate the shared screenPois list about myPoi and
 * move the tags to match. A facility tab runs GetPois, which replaces the tags and radar dots with
 * the facility results. The SurfaceHolder callbacks open, configure and release the camera.
 */
package net.torverex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiPoi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.torverex.android.entity.MyLocation;
import net.torverex.android.entity.PoiInfo;
import net.torverex.android.entity.ScreenPoi;
import net.torverex.android.logic.SpotManager;
import net.torverex.android.service.service;
import net.torverex.android.util.ArTool;
import net.torverex.android.util.FacilityView;
import net.torverex.android.util.PlaceView;

/**
 * Acts as the click listener for the tag container and the tab menu, the orientation sensor
 * listener, and the preview surface callback.
 */
public class SiteArActivity extends Activity implements OnClickListener,
        SensorEventListener, SurfaceHolder.Callback,
        OnCustomViewItemClickListener {

    private static final String TAG = "AR";
    private SensorManager sensorManager;
    private Sensor sensor;
    private Radar radar;
    private MyLocation location;
    private SurfaceView surfaceView;
    private SurfaceHolder cameraHolder;
    @SuppressWarnings("deprecation")
    private android.hardware.Camera camera;
    private Parameters parameters;
    /**
     * Static, so the chosen orientation outlives the activity instance; when a new instance's
     * onCreate runs, it requests that orientation again.
     */
    static private int orientation = 0;// 屏幕方向改变0竖屏 1横屏
    private boolean isPreview = false;
    // 放置标签的容器
    private AbsoluteLayout parent;
    // 存放渲染层的图层
    private List<PlaceView> placeViews;
    // 页面上各个POI的位置信息
    private List<ScreenPoi> screenPois;

    /**
     * Pivot for rotating the tags, set by ConnectServer and GetPois to the bottom centre of the
     * screen.
     */
    private ScreenPoi myPoi;
    /**
     * Tag size in pixels from dimension resources; getLayoutParams uses the width to centre each
     * tag horizontally on its point.
     */
    private int placewidth, placeheight;

    /**
     * Heading last applied to screenPois. It is reset to 0 whenever screenPois are rebuilt, so the
     * next sensor event rotates the fresh positions by the full current heading.
     */
    private float currentDegree = 0;
    private SpotManager spotManager;
    private List<PoiInfo> poiInfos;
    private CustomProgressDialog dialog;
    private Configuration configuration;
    private DisplayMetrics dm;
    private PopupWindow popupWindow;
    private int zoneId;
    private double latitude;
    private double longitude;
    private String sName;
    TextView TextView_title;

    private MenuLevel2 customView;
    private FacilityView facilityView;

    private RelativeLayout titleBar;
    private ImageButton titleSearch;

    private int ticketFlag;

    /**
     * Delay in milliseconds before the title bar hides itself.
     */
    private static final int SHOW_TIME = 3000;
    private static final int TITLE_HIDE_ID = 1001;

    /**
     * A Handler created during activity construction is bound to the main thread's looper, so the
     * title bar is hidden on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TITLE_HIDE_ID) {
                titleBar.setVisibility(View.INVISIBLE);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ar2);
        // Runs the first-use guide check before anything else is set up.
        lead();

        // 设置屏幕方向
        if (orientation == 0) {
            // With orientation 0, devices above SDK 7 get portrait and older ones get landscape.
            // onMenuItemSelected only offers switching above SDK 7, so older devices stay in
            // landscape.
            if (net.torverex.android.util.Sensor.getAndroidSDKVersion() > 7)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 加载对话框
        dialog = CustomProgressDialog.createDialog(SiteArActivity.this);
        // Must be shown before init and ConnectServer; ConnectServer.onPostExecute dismisses it.
        dialog.show(null);
        init();

        // 连接服务器
        // The dialog shown above stays up until ConnectServer.onPostExecute dismisses it, whatever
        // the result.
        new ConnectServer().execute(SiteArActivity.this);
    }

    /**
     * 初始化所有变量
     */
    private void init() {
        // Display metrics are cached. ConnectServer and GetPois also fill them when null, so
        // screen size is read once.
        if (this.dm == null) {
            dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
        }

        // 初始化自定义view
        this.zoneId = getIntent().getIntExtra("id", -1);
        this.latitude = getIntent().getDoubleExtra("latitude", 0.0);
        this.longitude = getIntent().getDoubleExtra("longitude", 0.0);
        this.configuration = getResources().getConfiguration();
        this.customView = (MenuLevel2) this.findViewById(R.id.cv3);
        this.facilityView = (FacilityView) this.findViewById(R.id.facilityView);

        // The extra key is read exactly as spelled; only a value of 1 adds the booking tab in
        // addTab.
        this.ticketFlag = getIntent().getIntExtra("tieckt", 0);
        addTab();

        TextView_title = (TextView) findViewById(R.id.TextView_title);
        sName = getIntent().getStringExtra("name");
        TextView_title.setText(sName);

        this.surfaceView = (SurfaceView) this.findViewById(R.id.sv);
        this.cameraHolder = this.surfaceView.getHolder();

        // Height is passed as the width argument and width as the height: on a 480x800 portrait
        // display the buffer is set to 800x480.
        this.cameraHolder.setFixedSize(this.dm.heightPixels, this.dm.widthPixels);// 设置分辩率
        // Push buffers are the surface type camera previews need on older platforms; newer
        // platforms ignore this call.
        this.cameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Camera opening, configuration and release are driven by the surfaceCreated,
        // surfaceChanged and surfaceDestroyed callbacks below.
        this.cameraHolder.addCallback(this);

        this.radar = (Radar) this.findViewById(R.id.rd);

        this.parent = (AbsoluteLayout) this.findViewById(R.id.parent);
        // A tap on empty space in the tag container brings the title bar back (see onClick).
        this.parent.setOnClickListener(this);

        this.placewidth = (int) this.getResources().getDimension(R.dimen.ar_poi_s_width);
        this.placeheight = (int) this.getResources().getDimension(
                R.dimen.ar_poi_s_height);

        this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor reports azimuth in degrees in values[0], which onSensorChanged
        // uses as the heading.
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        this.spotManager = new SpotManager(this);

        titleBar = (RelativeLayout) findViewById(R.id.title_layout);

        // The first hide is scheduled here; onClick schedules later ones each time the bar is
        // shown again.
        handler.sendEmptyMessageDelayed(TITLE_HIDE_ID, SHOW_TIME);

        titleSearch = (ImageButton) findViewById(R.id.rightIcon);
        titleSearch.setVisibility(View.GONE);

    }

    /**
     * add custom view tab
     */
    private void addTab() {
        // 相关信息
        customView.addTab("详情", R.drawable.btn_zoneinfo, this);
        // 照片墙
        customView.addTab("相册", R.drawable.btn_photo, this);
        // AR
        customView.addTab("导览", R.drawable.menu_gps_p, this, true);
        // 景点
        customView.addTab("景点", R.drawable.btn_sides, this);
        // The booking tab exists only when the intent flag is 1.
        if (ticketFlag == 1)
            customView.addTab("订票", R.drawable.btn_buy, this);

        // The five facility tabs differ only in icon and the type code sent to GetPois.
        facilityView.addTab(R.drawable.btn_ar_facilitymenu_clininc,
                new OnCustomViewItemClickListener() {

                    @Override
                    public void onClick(CustomViewItemClickEvent event) {
                        // 医疗
                        // Each facility button needs poiInfos from a successful ConnectServer;
                        // without places the tap does nothing. Arguments are zone id, the nearest
                        // place's id and the facility type code, in that order.
                        if (poiInfos == null || poiInfos.size() < 1) return;
                        // minDistancePoiIndex is set when ConnectServer succeeds and otherwise
                        // stays 0. For example, if the second of three places is nearest, the
                        // index is 1 and that place's id is sent.
                        new GetPois().execute(zoneId, poiInfos.get(minDistancePoiIndex)
                                .getId(), 1010);
                    }
                });
        facilityView.addTab(R.drawable.btn_ar_facilitymenu_security,
                new OnCustomViewItemClickListener() {

                    @Override
                    public void onClick(CustomViewItemClickEvent event) {
                        // 走失
                        if (poiInfos == null || poiInfos.size() < 1) return;
                        new GetPois().execute(zoneId, poiInfos.get(minDistancePoiIndex)
                                .getId(), 1016);
                    }
                });

        facilityView.addTab(R.drawable.btn_ar_facilitymenu_toilet,
                new OnCustomViewItemClickListener() {

                    @Override
                    public void onClick(CustomViewItemClickEvent event) {
                        // 厕所
                        if (poiInfos == null || poiInfos.size() < 1) return;
                        new GetPois().execute(zoneId, poiInfos.get(minDistancePoiIndex)
                                .getId(), 1013);
                    }
                });
        facilityView.addTab(R.drawable.btn_ar_facilitymenu_exit,
                new OnCustomViewItemClickListener() {

                    @Override
                    public void onClick(CustomViewItemClickEvent event) {
                        // 出口
                        if (poiInfos == null || poiInfos.size() < 1) return;
                        new GetPois().execute(zoneId, poiInfos.get(minDistancePoiIndex)
                                .getId(), 1015);
                    }
                });
        facilityView.addTab(R.drawable.btn_ar_facilitymenu_ticket,
                new OnCustomViewItemClickListener() {

                    @Override
                    public void onClick(CustomViewItemClickEvent event) {
                        // 售票
                        if (poiInfos == null || poiInfos.size() < 1) return;
                        new GetPois().execute(zoneId, poiInfos.get(minDistancePoiIndex)
                                .getId(), 1008);
                    }
                });
    }

    /**
     * Like createView, but for the vsapiPois list loaded by GetPois: distance is computed here from
     * the current location, and the tags get no click handler.
     */
    private void createView2() {
        // The loop runs over screenPois but reads vsapiPois at the same index, so the two lists
        // must line up entry for entry.
        this.placeViews = new ArrayList<PlaceView>();
        for (int i = 0; i < screenPois.size(); i++) {
            PlaceView viewsHolder = new PlaceView(SiteArActivity.this);
            this.placeViews.add(viewsHolder);

            viewsHolder.setLayoutParams(getLayoutParams(i));
            String name = vsapiPois.get(i).sName;

            // The result is multiplied by 1000, so it is handled as metres by the formatting
            // below.
            double distance = ArTool.getDistance(
                    this.location.getLatitude(), this.location.getLongitude(),
                    this.vsapiPois.get(i).latitude,
                    this.vsapiPois.get(i).longitude) * 1000;

            String distance_string = null;

            // Example: 1234.5 formats as (int)123.45 = 123, then 123 / 100f gives "1.23KM". 500
            // gives "500M", and exactly 0 gives "N/A".
            if (distance != 0) {
                if (distance > 1000) {
                    distance_string = (int) (distance / 10) / 100f + "KM";
                } else {
                    distance_string = (int) distance + "M";
                }
            } else {
                distance_string = "N/A";
            }

            viewsHolder.setContent(name, distance_string);

            parent.addView(viewsHolder);

        }
    }

    /**
     * 根据POI的信息在页面上渲染出TAG
     */

    private void createView() {
        // Called only after ConnectServer succeeds. Tag i shows poiInfos entry i at screenPois
        // position i, so the two lists share indexes.
        this.placeViews = new ArrayList<PlaceView>();
        for (int i = 0; i < screenPois.size(); i++) {
            PlaceView viewsHolder = new PlaceView(SiteArActivity.this);
            this.placeViews.add(viewsHolder);

            viewsHolder.setLayoutParams(getLayoutParams(i));
            String name = this.poiInfos.get(i).getArea_name();
            // The place's stored distance is scaled by 1000 and formatted the same way as in
            // createView2.
            double distance = this.poiInfos.get(i).getDistance() * 1000;

            String distance_string = null;

            if (distance != 0) {
                if (distance > 1000) {
                    distance_string = (int) (distance / 10) / 100f + "KM";
                } else {
                    distance_string = (int) distance + "M";
                }
            } else {
                distance_string = "N/A";
            }

            viewsHolder.setContent(name, distance_string);

            // 添加事件
            final int index = i;
            final String distance2 = distance_string;
            viewsHolder.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing any open popup first keeps at most one place popup on screen.
                    popupWindowDismiss();

                    // This intent carries the place's note and image URL. It is handed to the
                    // popup, not started here.
                    Intent intent = new Intent(SiteArActivity.this,
                            SceneryInformation.class);
                    intent.putExtra("text", poiInfos.get(index).getArea_note());
                    intent.putExtra("image", poiInfos.get(index).getImageUrl());

                    popupWindow = ArTool.popupWindow(SiteArActivity.this,
                            poiInfos.get(index).getId(), poiInfos.get(index)
                                    .getArea_name(), distance2, poiInfos.get(
                                    index).getImageUrl(), intent);

                    popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

                    popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
                }
            });

            parent.addView(viewsHolder);

        }
    }

    /**
     * 根据用户手机的方向重置POI在页面上的位置
     */
    private void resetView() {
        // Each existing tag is moved in place rather than rebuilt. Tag i takes its position from
        // screenPois entry i.
        for (int i = 0; i < placeViews.size(); i++) {
            PlaceView viewsHolder = placeViews.get(i);
            viewsHolder.setLayoutParams(getLayoutParams(i));
        }
    }

    private AbsoluteLayout.LayoutParams getLayoutParams(int i) {
        // The point is the tag's top centre. With x = 240 and placewidth = 100, the left edge is
        // 190 and the top edge is y.
        return new AbsoluteLayout.LayoutParams(
                placewidth, placeheight, (int) (screenPois.get(i).x
                - placewidth / 2), (int) screenPois.get(i).y);
    }

    /**
     * 在雷达上显示POI
     */

    private void drawRadar() {
        int width = (int) this.getResources().getDimension(R.dimen.rdwidth);
        int height = (int) this.getResources().getDimension(R.dimen.rdheight);
        // The user's point is the radar centre, so places are plotted around it within the radar's
        // pixel size.
        ScreenPoi myPoi = new ScreenPoi(1, width / 2, height / 2);
        List<ScreenPoi> l = ArTool.mapPoi2screenPoi2(this.poiInfos, width,
                height, this.location, myPoi);
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.map_bg);
        // Bitmap.createBitmap with a size and config returns a mutable bitmap, so the decoded
        // background is copied onto it before dots are drawn.
        Bitmap bitmapAltered = Bitmap.createBitmap(bmp.getWidth(),
                bmp.getHeight(), bmp.getConfig());
        Canvas canvas = new Canvas(bitmapAltered);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);

        paint.setAntiAlias(true); // 设置抗锯齿
        canvas.drawBitmap(bmp, 0, 0, paint);
        if (l.size() > 0) {
            for (ScreenPoi poi : l) {
                int tmp_x = (int) poi.x;
                int tmp_y = (int) poi.y;
                // The nine coordinate pairs form a 3x3 block centred on the point: a place at (50,
                // 60) fills x 49..51 and y 59..61.
                canvas.drawPoints(
                        new float[]{tmp_x - 1, tmp_y - 1, tmp_x - 1, tmp_y,
                                tmp_x - 1, tmp_y + 1, tmp_x, tmp_y - 1, tmp_x,
                                tmp_y, tmp_x, tmp_y + 1, tmp_x + 1, tmp_y - 1,
                                tmp_x + 1, tmp_y, tmp_x + 1, tmp_y + 1}, paint);
            }
        }
        // The radar draws this bitmap as its background; the dots rotate with the radar through
        // setRound in onSensorChanged.
        this.radar.setBgbmp(bitmapAltered);
    }

    /**
     * 在雷达上显示POI
     */

    private void drawRadar2() {
        // Same drawing as drawRadar, but the dots come from the facility list loaded by GetPois.
        int width = (int) this.getResources()
                .getDimension(R.dimen.rdwidth);
        int height = (int) this.getResources().getDimension(R.dimen.rdheight);
        ScreenPoi myPoi = new ScreenPoi(1, width / 2, height / 2);
        List<ScreenPoi> l = ArTool.mapPoi2screenPoi3(this.vsapiPois, width, height,
                this.location, myPoi);
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.map_bg);
        Bitmap bitmapAltered = Bitmap.createBitmap(bmp.getWidth(),
                bmp.getHeight(), bmp.getConfig());
        Canvas canvas = new Canvas(bitmapAltered);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);

        paint.setAntiAlias(true); // 设置抗锯齿
        canvas.drawBitmap(bmp, 0, 0, paint);
        if (l.size() > 0) {
            for (ScreenPoi poi : l) {
                int tmp_x = (int) poi.x;
                int tmp_y = (int) poi.y;
                canvas.drawPoints(
                        new float[]{tmp_x - 1, tmp_y - 1, tmp_x - 1, tmp_y,
                                tmp_x - 1, tmp_y + 1, tmp_x, tmp_y - 1, tmp_x,
                                tmp_y, tmp_x, tmp_y + 1, tmp_x + 1, tmp_y - 1,
                                tmp_x + 1, tmp_y, tmp_x + 1, tmp_y + 1}, paint);
            }
        }
        this.radar.setBgbmp(bitmapAltered);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sensor updates arrive only between onResume and onPause, so no tag moves while the
        // activity is in the background.
        sensorManager.registerListener(this, sensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                // Events that arrive before any tags exist are ignored, so screenPois and myPoi
                // are not touched before ConnectServer sets them.
                if (this.placeViews == null || this.placeViews.size() <= 0)
                    break;
                float tmp_degree = event.values[0];
                // 方向改变，计算相对位移
                if (this.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 如果是横屏，则调整j角度
                    Log.i(TAG, "横屏");
                    // In landscape the heading is shifted by 90 degrees, so it can exceed 360; for
                    // example, 300 becomes 390.
                    tmp_degree = tmp_degree + 90;
                }

                // Only the change since the last event is applied. From 10 to 30 degrees, l is -20
                // and each point turns by -20 about myPoi.
                float l = currentDegree - tmp_degree;

                for (ScreenPoi tp : screenPois) {
                    ArTool.rotatePoi(myPoi, tp, l);
                }
                // 重置view上控件的位置
                resetView();
                // 雷达的旋转
                if (0 <= tmp_degree && tmp_degree <= 180) {
                    radar.setRound(360 - tmp_degree);
                    radar.postInvalidate();
                } else {
                    radar.setRound(0 - tmp_degree);
                    radar.postInvalidate();
                }

                // Stored so the next event rotates only by the new change.
                currentDegree = tmp_degree;
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open() opens the first back-facing camera. Its parameters are kept for
        // surfaceChanged to edit.
        this.camera = Camera.open();
        this.parameters = camera.getParameters();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Picks the widest supported preview size; on a tie the earlier one stays. From 640x480,
        // 1280x720 and 800x600 it picks 1280x720.
        List<Size> size = this.parameters.getSupportedPreviewSizes();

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

        // Requests 15 preview frames per second and JPEG for still pictures.
        this.parameters.setPreviewFrameRate(15);// 设置帧率
        this.parameters.setPictureFormat(PixelFormat.JPEG);

        Log.i("AR","better.width=" + better.width + "  better.height"+ better.height);

        // Both orientations use the same preview size. Portrait only adds a 90 degree display
        // rotation on SDKs above 7.
        if (this.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.parameters.setPreviewSize(better.width, better.height);
        } else {
            this.parameters.setPreviewSize(better.width, better.height);

            if (net.torverex.android.util.Sensor.getAndroidSDKVersion() > 7)
                this.camera.setDisplayOrientation(90);
        }
        this.camera.setParameters(parameters);

        try {
            // A failure to attach the surface is only logged, and startPreview is still called.
            this.camera.setPreviewDisplay(this.cameraHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.camera.startPreview();
        // surfaceDestroyed checks this flag before stopping and releasing the camera.
        this.isPreview = true;

    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is stopped and released only when a preview was started.
        if (this.camera != null && this.isPreview) {
            this.camera.stopPreview();
            this.camera.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The switch item is offered only above SDK 7, matching onCreate, where older SDKs always
        // use landscape.
        if (net.torverex.android.util.Sensor.getAndroidSDKVersion() > 7)
            menu.add(Menu.NONE, Menu.FIRST, 1, "横竖屏切换");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:

                // Closes any place popup before the orientation change.
                popupWindowDismiss();

                // 横竖屏切换
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Log.i(TAG, "切换为竖屏");
                    // Writing the static field makes a recreated activity request portrait again
                    // in onCreate.
                    orientation = 0;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    Log.i(TAG, "切换为横屏");
                    orientation = 1;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void popupWindowDismiss() {
        // A popup exists only after a tag has been tapped, so the null check covers the earlier
        // case.
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closing the popup first keeps its window from staying attached to a finishing activity.
        popupWindowDismiss();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the tag container is handled. The hide timer is rescheduled only when the bar was
        // hidden, so taps while it shows queue nothing.
        switch (id) {
            case R.id.parent:
                popupWindowDismiss();
                if (titleBar.getVisibility() == View.INVISIBLE) {
                    titleBar.setVisibility(View.VISIBLE);

                    handler.sendEmptyMessageDelayed(TITLE_HIDE_ID, SHOW_TIME);
                }
                break;
        }
    }

    /**
     * Lead
     */
    private static final String AR_KEY = "aractivity";

    private void lead() {
        // When the value stored under AR_KEY comes back empty, a value is written and the guide
        // screen is started with the leadar layout.
        String status = vsapi.getString("status", AR_KEY, "");

        if (status.equals("")) {
            vsapi.setString("status", AR_KEY, "isar");
            Intent i = new Intent(this, Lead.class);
            i.putExtra("layout", R.layout.leadar);
            startActivity(i);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press closes an open popup; with no popup it finishes the activity.
        // Returning true consumes the key either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回键先关闭弹出窗口
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Does the location lookup and place fetch off the UI thread and returns -1 when location
     * fails, 0 when there are no places, or 1 when tags can be built.
     */
    class ConnectServer extends AsyncTask<Activity, Integer, Integer> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Activity... params) {
            // A status of 0 means no position, and nothing else is loaded.
            int status = service.Location();
            if (status == 0) {
                return -1; // 定位失败
            } else {
                location = service.myLocation;

                // The result is written straight to the shared field and read later on the UI
                // thread by onPostExecute and the facility tabs.
                poiInfos = spotManager.getNearbyFacility(location,
                        zoneId, 20, 0);
                // An empty result returns 0, which onPostExecute only answers by dismissing the
                // dialog.
                if (poiInfos == null || poiInfos.size() < 1)
                    return 0;

                if (dm == null) {
                    // 获取屏幕宽高
                    dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                }

                int screenwidth = dm.widthPixels;
                int screenheight = dm.heightPixels;

                // 定义我的位置
                SiteArActivity.this.myPoi = new ScreenPoi(1, screenwidth / 2, screenheight);
                SiteArActivity.this.screenPois = ArTool.mapPoi2screenPoi2(poiInfos,
                        screenwidth, screenheight, location, myPoi);
                // The new positions start unrotated, so the heading baseline restarts at 0.
                currentDegree = 0;

                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case -1:
                    Toast.makeText(SiteArActivity.this, "定位失败", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 1:
                    // The nearest place is found on the UI thread before the tags exist, and the
                    // facility tabs use it later.
                    minDistancePoiIndex = ArTool.getMinDistancePoiIndex(poiInfos);
                    drawRadar();
                    createView();
                    break;
            }

            // Any exception from dismissing is swallowed, so onPostExecute finishes for every
            // result code.
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }

    }


    /**
     * Index into poiInfos of the nearest place; it stays 0 until ConnectServer succeeds.
     */
    int minDistancePoiIndex = 0;

    @Override
    public void onClick(CustomViewItemClickEvent event) {
        // Separate ifs compare the tapped icon with each tab icon, and only one icon matches.
        int icon = event.getIcon();
        // Reloads the AR view; placeViews and screenPois exist only after a successful
        // ConnectServer.
        if (icon == R.drawable.menu_gps_p) {
            // AR
            dialog.show(null);
            parent.removeAllViews();
            if (placeViews != null)
                placeViews.clear();
            if (screenPois != null)
                screenPois.clear();
            new ConnectServer().execute(SiteArActivity.this);
        }

        if (icon == R.drawable.btn_zoneinfo) {
            // 详情
            Intent intent = new Intent(SiteArActivity.this,
                    ZoneInfoActivity.class);
            // Each child screen receives the same zone id, name and coordinates.
            intent.putExtra("id", zoneId);
            intent.putExtra("name", sName);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivity(intent);
        }
        if (icon == R.drawable.btn_photo) {
            // 相册
            Intent intent = new Intent(SiteArActivity.this,
                    PhotoActivity.class);
            intent.putExtra("id", zoneId);
            intent.putExtra("name", sName);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivity(intent);
        }

        if (icon == R.drawable.btn_sides) {
            // 景点
            Intent intent = new Intent(SiteArActivity.this,
                    SceneryList.class);
            intent.putExtra("id", zoneId);
            intent.putExtra("name", sName);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivity(intent);
        }
        if (icon == R.drawable.btn_buy) {
            // 订票
            Intent intent = new Intent(SiteArActivity.this,
                    YudingListActivity.class);
            intent.putExtra("id", zoneId);
            intent.putExtra("name", sName);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivity(intent);
        }
    }

    /**
     * Written by GetPois on a background thread and read on the UI thread by drawRadar2 and
     * createView2.
     */
    List<vsapiPoi> vsapiPois;

    /**
     * Takes zone id, place id and facility type code, and returns how many facilities were found.
     */
    class GetPois extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            // Shown before the background work starts and dismissed first in onPostExecute.
            dialog.show(null);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            vsapiPois = spotManager.getNearbyPoi(location, params[0],
                    params[1], params[2], 20, 0);
            // The count becomes the result: 0 shows a toast and leaves the current tags in place.
            return vsapiPois.size();
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            if (result == 0) {
                Toast.makeText(SiteArActivity.this, "暂无此设施", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // The place tags are replaced by facility tags, and the radar is redrawn from
                // vsapiPois before positions are rebuilt.
                parent.removeAllViews();
                placeViews.clear();
                drawRadar2();

                // The old positions are cleared before screenPois is replaced by the facility
                // mapping.
                screenPois.clear();


                // Screen size is read here only if it has not been cached yet.
                if (dm == null) {
                    // 获取屏幕宽高
                    dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                }

                int screenwidth = dm.widthPixels;
                int screenheight = dm.heightPixels;

                // 定义我的位置
                SiteArActivity.this.myPoi = new ScreenPoi(1, screenwidth / 2,
                        screenheight);
                // Facility positions use the same bottom-centre pivot, and currentDegree restarts
                // at 0 as in ConnectServer.
                SiteArActivity.this.screenPois = ArTool.mapPoi2screenPoi3(vsapiPois,
                        screenwidth, screenheight, location, myPoi);
                currentDegree = 0;

                // Builds the facility tags from the new screenPois and vsapiPois, which share
                // indexes.
                createView2();
            }

            super.onPostExecute(result);
        }
    }


}
