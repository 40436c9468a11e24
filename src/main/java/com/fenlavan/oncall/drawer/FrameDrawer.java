/*
 * Draws the axes of an income chart onto a new ARGB bitmap. The vertical axis runs at x 50 from y
 * 50 down to 20 pixels above the bottom, and the horizontal axis runs along that line to 50 pixels
 * from the right edge. Each axis gets an arrowhead and a caption, and 11 ticks split the
 * horizontal axis into 12 parts. xendx is set only by drawFrame, so getXCoordinateInfo must be
 * called after it.
 */
package com.fenlavan.oncall.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class FrameDrawer {

	Bitmap bitmap;
	Canvas canvas;
	Paint paint;
	final int ystartx;
	final int yendx;
	final int ystarty;
	final int yendy;

	int xendx;
	int xendy;
	
	int width;
	int height;
	
	static final double angle = Math.PI/12;
	static final int geLength = 5;
	static final double length = 15;

	public FrameDrawer(int width,int height)
	{
		super();
		this.width = width;
		this.height = height;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		ystartx = 50;
		yendx = 50;
		ystarty = 50;
		yendy = height - 20;
	}
	

	/**
	 * 绘制坐标
	 */
	public Bitmap drawFrame()
	{
		initPaint();
		drawCoordinate();
		
		return bitmap;
	}

	
	/**
	 * 初始化画笔
	 */
	private void initPaint() {
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		paint.setTextSize(20);

	}

	/**
	 * 绘制以（startx，starty）为起点，以（endx，endy）为终点的坐标线
	 */
	private void drawCoordinate() {
		canvas.drawLine(ystartx, ystarty, yendx, yendy, paint);
		
		canvas.drawText("收入", 10, 30, paint);
		
		// With angle pi/12 and length 15 this gives y 14 and x 3, so each arrowhead line runs 14
		// pixels back along its axis and 3 pixels to the side.
		int y = (int)(Math.cos(angle)*length);
		int x = (int)(Math.sin(angle)*length);
		canvas.drawLine(ystartx, ystarty, ystartx-x, ystarty+y, paint);
		canvas.drawLine(ystartx, ystarty, ystartx+x, ystarty+y, paint);

		xendx = width-50;
		xendy = height-20;
		canvas.drawLine(yendx, yendy, xendx, xendy, paint);
		
		canvas.drawText("月份", width-40, height-15, paint);
		
		canvas.drawLine(xendx, xendy, xendx-y, xendy+x, paint);
		canvas.drawLine(xendx, xendy, xendx-y, xendy-x, paint);
		
		drawGeX(yendx, xendx, xendy,12);
		
	}

	/**
	 * 绘制X轴在y高度的起点为startx终点为endx的刻度线
	 * 刻度线的数目为divideNum-1
	 */
	private void drawGeX(int startx, int endx, int y, int divideNum)
	{
		if(divideNum == 0)
			return;
		
		int len = Math.abs(endx - startx);
		for(int i=1;i<divideNum;i++)
		{
			// For width 500 the axis spans 400 pixels, and the first tick lands at 50+400*1/12 =
			// 83 by integer division.
			int pos = startx+len*i/divideNum;
			canvas.drawLine(pos, y-geLength, pos, y, paint);
		}
	}
	
	
	public int[] getYCoordinateInfo()
	{
		return new int[]{ystarty,yendy,yendx};
	}
	
	public int[] getXCoordinateInfo()
	{
		// The third value is the full height rather than xendy.
		return new int[]{yendx,xendx,height};
	}
	
}
