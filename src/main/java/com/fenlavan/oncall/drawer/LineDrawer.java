/*
 * Plots twelve values as a connected line on a new bitmap made from an axes bitmap and labels the
 * vertical axis. The constructor reads the vertical axis as start y, end y and x, and the
 * horizontal axis as start x, end x and y. drawLine then sets max, min and count from the data and
 * draws the ticks, which set lenY, and only after that the points, which use lenY.
 */
package com.fenlavan.oncall.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class LineDrawer {
	
	/**
	 * 线条绘制器
	 * 
	 */
	
	int width;
	int height;
	
	int divideNum;
	
	int starty;
	int endy;
	int x;
	
	int startx;
	int endx;
	int y;
	
	Paint paint;
	Canvas canvas;
	
	double max;
	double min;
	
	int count;
	
	static final int geLength = 5;
	
	double lenX;
	double lenY;
	
	public LineDrawer(int width,int height,int divideNum,int[] ycoordinateInfo,int[] xcoodinateInfo){
		super();
		this.width = width;
		this.height = height;
		this.divideNum = divideNum;
		starty = ycoordinateInfo[0];
		endy = ycoordinateInfo[1];
		x = ycoordinateInfo[2];
		
		startx = xcoodinateInfo[0];
		endx = xcoodinateInfo[1];
		y = xcoodinateInfo[2];
		
		initPaint();
		
	}
	
	
	
	/**
	 * 初始化画笔
	 */
	private void initPaint() {
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		paint.setTextSize(14);
	}
	
	public Bitmap drawLine(double[] data,Bitmap bitmap)
	{
		max = max(data);
		min = min(data);
		
		// count is the value range rounded down plus one, e.g. min 2 and max 7.5 give 6, so the
		// highest point stays below the top of the axis.
		count = (int) (max - min) + 1;
		
		Bitmap bit = Bitmap.createBitmap(bitmap);
		canvas = new Canvas(bit);
		
		drawYCoordinate();
		drawData(data);
		
		return bit;
		
	}

	private void drawData(double[] data) {
		// data must hold at least 12 values; only the first 12 are plotted, the first at startx
		// and the last at 11/12 of the axis length.
		Point[] pointArray = new Point[12];
		for(int i = 0;i<12;i++)
			pointArray[i] = getPoint(data[i],i);
		
		for(int i = 0;i<11;i++)
		{
			canvas.drawLine(pointArray[i].x, pointArray[i].y, pointArray[i+1].x, pointArray[i+1].y, paint);
		}		
	}

	private Point getPoint(double data, int index) {
		
		lenX = Math.abs(endx - startx);
		// Larger values sit higher: with lenY 400, count 6 and min 2, a value of 7.5 lands 366.7
		// pixels above endy before the cast truncates it.
		int posY = (int) (endy-(data - min)*lenY / count);
		int posX = (int) (startx + lenX * index / 12.0);
		
		return new Point(posX, posY);
		
	}

	private void drawYCoordinate() {
		lenY = Math.abs(endy-starty);
		// A tick every step units, so at most ten ticks whatever the range.
		int step = count / 10 + 1;
		for(int i = 1;i<count;i+=step)
		{
			int pos = (int) (starty + lenY*i / count);
			canvas.drawLine(x, pos, x + geLength, pos, paint);
			// Labels count down from max in steps of step units. The cast truncates, e.g. max 7.9
			// gives "7", "6", and so on.
			canvas.drawText("" + (int)(max - i + 1), 0, pos, paint);
		}
			
	}
	
	
	/**
	 * Both max and min need a non-empty array, since they start from data[0].
	 */
	private double max(double[] data) {
		
		double toReturn = data[0];
		for(double d : data)
			if(d>toReturn)
				toReturn = d;
		return toReturn;
	}

	private double min(double[] data) {
		
		double toReturn = data[0];
		for(double d : data)
			if(d<toReturn)
				toReturn = d;
		return toReturn;
	}
	
}
