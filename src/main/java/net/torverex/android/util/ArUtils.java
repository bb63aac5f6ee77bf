/*
 * Geometry helpers for a radar-style view. round gives the bearing from the current position to a
 * target, and distance gives a flat-plane distance in metres from fixed per-degree lengths. The
 * two drawing methods turn bearing and distance into a green dot on a circle of radius r centred
 * at (r, r). drawCircle and poiDrawCircle differ only in the item type and in how the item
 * distance is scaled. getFlag reads the shared position kept by the location service, and
 * checkGoogleMap is a separate capability check.
 */
package net.torverex.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.Log;

import java.util.List;

import net.torverex.android.entity.MyLocation;
import net.torverex.android.entity.PoiInfo;
import net.torverex.android.entity.Spot;
import net.torverex.android.service.service;

/**
 * 计算角的类
 */
public class ArUtils 
{
	 /**
	  * Returns the bearing from point 1 to point 2 in whole degrees, clockwise from north (n =
	  * latitude, e = longitude), or -1 beyond maxLength metres. For example, (0,0) to (1,1) gives
	  * atan(1) = 45. Points that share a latitude or a longitude match no branch and give 0.
	  */
	 public int round(double n1,double e1,double n2,double e2,int maxLength)
	 {
        int round = 0;
        // Ratio of the longitude difference to the latitude difference, so atan(a) is the angle
        // off the north-south axis; equal latitudes make the divisor zero.
        double a = Math.abs(e1-e2)/Math.abs(n1-n2);
        double dis = distance(n1,e1,n2,e2);
        
        if(dis <= maxLength)
        {
        	 // North-east keeps the angle, south-east gives 180 minus it, south-west 180 plus it,
        	 // and north-west 360 minus it. For example, (0,0) to (-1,1) gives a = 1, so the
        	 // result is 180 - 45 = 135.
        	 if(n1<n2 && e1<e2)
             {
                  round = (int) (Math.atan(a)*180/Math.PI);
             }	 
        	 else if(n1>n2 && e1<e2)
             {
                  round = (int) (180-Math.atan(a)*180/Math.PI);
             }	 
        	 else if(n1>n2 && e1>e2)
             {
                  round = (int) (180+Math.atan(a)*180/Math.PI);
             }	 
        	 else if(n1<n2 && e1>e2)
             {
                  round = (int) (360 - Math.atan(a)*180/Math.PI);
             }
        	 
         }  
        else
		{
			round = -1;
		}
                 
        return round;
	 }
	 
	 
	 /**
	  * Treats degree differences as a flat grid. For example, 0.01 degrees of latitude alone gives
	  * 0.01 * 111712.69 ≈ 1117 m, and 0.01 degrees of longitude alone gives ≈ 1028 m. The same
	  * per-degree lengths apply at every latitude.
	  */
	 public double  distance(double n1,double e1,double n2,double e2) //两点距离
	 {
		 // 经度、纬度每相差一度的距离（米）
		 double c = 0;
		 double a = 0;
		 double jl_jd = 102834.74258026089;
		 double jl_wd = 111712.69150641056;
		 
		 c = Math.abs((e1-e2)*jl_jd);
        a = Math.abs((n1-n2)*jl_wd);
		 
		 return Math.sqrt(a*a+c*c);
		 
	 }
	 
	 /**
	  * Takes longitude first and then latitude, the reverse of distance. Returns true when the
	  * target lies less than 100000 m from service.myLocation.
	  */
	 public boolean getFlag(double e2,double n2)
	 {
		 MyLocation location = service.myLocation; 
		 boolean flag = false;
		 double distance = distance(location.getLatitude(), location.getLongitude(), n2, e2);
		 if(distance<100000)
		 {
			 flag = true;
		 }
		 return flag;
	 }
	 
	 //美景
	 public void drawCircle(Canvas canvas,MyLocation location,List<Spot> spots,int r,int maxLength)
	 {
		 for(int i=0;i<spots.size();i++)
        {
	       	 // Spot distances are multiplied by 1000 before they are scaled against maxLength;
	       	 // poiDrawCircle uses PoiInfo distances unscaled.
	       	 double  distance = spots.get(i).getDistance()*1000;
	       	 int round = new ArUtils().round(location.getLatitude(), location.getLongitude(), spots.get(i).getC_latitude(),spots.get(i).getC_longitude(),maxLength);
	       	 if(round < 0) continue; // beyond maxLength: off the radar
	       	 // Pixel distance from the centre, proportional to the real distance: with r = 100, a
	       	 // distance of 500 and maxLength 1000 it is 50 px.
	       	 double diatan = r*distance/maxLength;
	       	 
			float x_dou;
			float y_dou;
			// North is up and east is right. y comes from the cosine, and x from the remaining
			// leg, which equals the sine term. For bearing 45 at 50 px, y = 100 - 35.36 = 64.64
			// and x = 100 + 35.36 = 135.36. Bearing 90 falls into the next branch and gives y = r.
			if(round >= 0 && round < 90)
			{
				y_dou    = (float) (r-Math.cos(round*Math.PI/180)*diatan) ;
				x_dou     = (float) (r+Math.sqrt(diatan*diatan-(r-y_dou)*(r-y_dou)));
			}
			else if(90<=round  && round< 180)
			{
				  y_dou  = (float) (r+Math.cos((180-round)*Math.PI/180)*diatan) ;
	 		     x_dou   = (float) (r+Math.sqrt(diatan*diatan-(r-y_dou)*(r-y_dou)));
			}
			else if(180<=round  && round< 270)
			{
				 y_dou    = (float) (r+Math.cos((round-180)*Math.PI/180)*diatan) ;
				 x_dou     = (float) (r-Math.sqrt(diatan*diatan-(r-y_dou)*(r-y_dou)));
				
			}
			else 
			{
				 y_dou   = (float) (r-Math.cos((360-round)*Math.PI/180)*diatan) ;
			     x_dou = (float) (r-Math.sqrt(diatan*diatan-(r-y_dou)*(r-y_dou)));
			}
			
			Log.w("drawCircle()+i", "x : " +  x_dou+",  y : " + y_dou);
			 // The draw filter and a new Paint are set up again for every item; each dot has
			 // radius 4.
			 canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
           	 Paint paint = new Paint();		             	
             paint.setColor(Color.GREEN);
             canvas.drawCircle(x_dou, y_dou, 4, paint);
           
        }	
	  
	 }
	 //poi
	 public void poiDrawCircle(Canvas canvas,MyLocation location,List<PoiInfo> spots,int r,int maxLength)
	 {
		 for(int i=0;i<spots.size();i++)
      {
	       	 // Used as is; unlike drawCircle, no factor of 1000 is applied.
	       	 double  distance = spots.get(i).getDistance();
	       	 int round = new ArUtils().round(location.getLatitude(), location.getLongitude(), spots.get(i).getC_latitude(),spots.get(i).getC_longitude(),maxLength);
	       	 if(round < 0) continue;
	       	 double diatan = r*distance/maxLength;
	       	 
			float x_dou;
			float y_dou;
			if(round >= 0 && round < 90)
			{
				y_dou    = (float) (r-Math.cos(round*Math.PI/180)*diatan) ;
				x_dou     = (float) (r+Math.sqrt(diatan*diatan-(r-y_dou)*(r-y_dou)));
			}
			else if(90<=round  && round< 180)
			{
				  y_dou  = (float) (r+Math.cos((180-round)*Math.PI/180)*diatan) ;
	 		     x_dou   = (float) (r+Math.sqrt(diatan*diatan-(r-y_dou)*(r-y_dou)));
			}
			else if(180<=round  && round< 270)
			{
				 y_dou    = (float) (r+Math.cos((round-180)*Math.PI/180)*diatan) ;
				 x_dou     = (float) (r-Math.sqrt(diatan*diatan-(r-y_dou)*(r-y_dou)));
				
			}
			else 
			{
				 y_dou   = (float) (r-Math.cos((360-round)*Math.PI/180)*diatan) ;
			     x_dou = (float) (r-Math.sqrt(diatan*diatan-(r-y_dou)*(r-y_dou)));
			}
			
			Log.w("drawCircle()+i", "x : " +  x_dou+",  y : " + y_dou);
			 canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
          	 Paint paint = new Paint();		             	
            paint.setColor(Color.GREEN);
            canvas.drawCircle(x_dou, y_dou, 4, paint);
          
       }	
	  
	
	 }
	 
	 /**
		 * 检测是否支持google map
		 * @param context
		 */
		public  boolean checkGoogleMap(Context context){
			boolean flag = true;
			try{
				// Succeeds only if the class can be loaded through this class's loader; any
				// exception reports false.
				Class.forName("com.google.android.maps.MapActivity");
			}catch(Exception e){
				//不支持
				flag = false;
				e.printStackTrace();
			}
			return flag;
		}
		
		 
}
