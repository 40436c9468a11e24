package com.fenlavan.oncall.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class MonthDrawer {
	
	Paint paint;
	Bitmap bitmap;
	Canvas canvas;
	
	int height;
	int width;
	int startx;
	int endx;
	int y;
	
	
	/**
	 * coordinateInfo is FrameDrawer.getXCoordinateInfo, so text sits on the bitmap's bottom edge.
	 */
	public MonthDrawer(int width,int height,int[] coordinateInfo){
		super();
		this.height = height;
		this.width = width;
		startx = coordinateInfo[0];
		endx = coordinateInfo[1];
		y = coordinateInfo[2];
		initPaint();
		
	}

	/**
	 * @param divideNum 月份个数必须均分，并且应该注意跨年问题
	 * @return 源画布的复制
	 */
	public Bitmap drawMonth(Bitmap bitmap,int year,int month,int divideNum)
	{
		Bitmap toReturn = Bitmap.createBitmap(bitmap);
		canvas = new Canvas(toReturn);
		
		// Labels fall only on odd months. An even month leaves its own point, the last on the
		// right, unlabelled and starts one division back with the month before, e.g. 6 -> 5.
		int first = 1;
		if(month % 2 == 0) {
			month--;
			first = 2;
		}
		// A month past December moves on to January of the next year.
		if(month > 12) {
			month -= 12;
			year++;
		}
		
		int len = endx - startx;
		// i advances by two, labelling every other division, counting back from the right end.
		for(int i = first;i < divideNum;i++,i++)
		{
			String s;
			if(month == 1)
			{
				s = "" + year;
				year--;
				// January is shown as its year. Setting 13 makes the next label 11, of the
				// previous year. Example: starting at 3 gives 3, year, 11, 9.
				month = 13;
				
				// Year text is shifted 20 px left instead of 5 because it is wider.
				canvas.drawText(s, endx - len * i / divideNum - 20, y, paint);
			}else {
				s = "" + month;
				canvas.drawText(s, endx - len * i / divideNum - 5, y, paint);
			}
			
			month-=2;
		}

		return toReturn;
	}
	
	private void initPaint() {
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		paint.setTextSize(14);
	}

}
