/*
 * Draws one month as a grid of square cells, turns a short tap on a day into a selection, and
 * reports that day through a listener. fillDate builds Row and Cell objects from calendarModel,
 * putting day 1 in the slot RayUtils gives as the month's first weekday. onDraw then has each row
 * draw its cells and a top rule. Cells whose padded date matches a PaibanModel range date in
 * selectedList get a filled circle, and the selected day gets a red ring. modifyMonth and
 * setSelectedList only store values, and update() must run before the grid changes.
 */
package com.sellalor.pocketdoctor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.model.CalendarModel;
import com.sellalor.pocketdoctor.model.PaibanModel;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.util.ArrayList;
import java.util.List;

public class CalendarCardView extends View {

    /**
     * Six rows of seven give 42 slots, and slots outside the month stay null cells.
     */
    private static final int TOTAL_ROW = 6;

    private static final int TOTAL_COL = 7;

    private Paint mCirclePaint;
    private Paint mTextPaint;
    private Paint mLoopPaint;
    private Paint mLinepaint;

    private int mViewWidth;
    private int mViewHeight;
    /**
     * The side of a square cell, taken from the width alone and used for both x and y.
     */
    private int mCellSpace;
    /**
     * Replaced on every fillDate; a cell is null where its slot holds no day of the month.
     */
    private Row[] rows = new Row[TOTAL_ROW];
    private OnCellClickListener mCellClickListener;
    private CalendarModel calendarModel;
    /**
     * Holds only the day number, which is 0 until a tap; drawSelf compares it by day alone and
     * modifyMonth does not reset it.
     */
    private int selectedDay; //选中的日期
    private List<PaibanModel> selectedList = new ArrayList<PaibanModel>(); //选中日期列表


    /**
     * A copy of the last tapped cell, which measureClickCell writes back to its slot before
     * handling the next tap.
     */
    private Cell mClickCell;
    private float mDownX;
    private float mDownY;
    /**
     * How far, in pixels, a finger may move between down and up and still count as a tap.
     */
    private int touchSlop;

    /**
     * The inflation path leaves the listener null and selectedList empty until the setters are
     * called.
     */
    public CalendarCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Drawing walks selectedList, so it must be non-null; a tap calls the listener when there is one.
     */
    public CalendarCardView(Context context,OnCellClickListener onCellClickListener,List<PaibanModel> selectedList) {
        super(context);
        this.mCellClickListener = onCellClickListener;
        this.selectedList = selectedList;
        init(context);
    }


    /**
     * Starts at day 1; the grid is rebuilt only when update() runs.
     */
    public void modifyMonth(int year, int month){
        calendarModel = new CalendarModel(year,month,1);
        mClickCell = null; // 上月点过的格子不能放回新月份的表格

    }
    /**
     * Takes a raw List whose elements drawSelf reads as PaibanModel; nothing is redrawn until
     * update() or another invalidate.
     */
    public void setSelectedList(List selectedList){
        this.selectedList = selectedList;
    }
    public void setOnCellClickListener(OnCellClickListener onCellClickListener){
        this.mCellClickListener = onCellClickListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                rows[i].drawCells(canvas);
            }
        }
    }

    /**
     * 当大小改变时，重新设置各种数据
     *
     * @see View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
        // Integer division, so a 700-px-wide view gives 100-px cells and a text size of 33.
        mCellSpace = mViewWidth / TOTAL_COL;
        mTextPaint.setTextSize(mCellSpace / 3);
    }

    private void init(Context context) {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinepaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLoopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mLoopPaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(this.getResources().getColor(R.color.colorPrimary));
        mLinepaint.setColor(this.getResources().getColor(R.color.lineColor));
        mLoopPaint.setColor(Color.RED);
        mLinepaint.setStrokeWidth(1);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Builds the first grid from CalendarModel's no-argument constructor, so the view has
        // content before modifyMonth is called.
        initCalendarCard();

    }

    private void initCalendarCard() {
        calendarModel = new CalendarModel();
        fillDate();
    }

    /**
     * Slots are numbered row by row from 0, and day 1 goes in slot firstDayWeek. If firstDayWeek
     * is 3 and the month has 30 days, slots 3 to 32 hold days 1 to 30, so row 0 starts at column 3
     * and row 4 ends at column 4.
     */
    private void fillDate() {
        int monthDay = RayUtils.getMonthDays(calendarModel.year, calendarModel.month);
        int firstDayWeek = RayUtils.getWeekDayFromDate(calendarModel.year, calendarModel.month);
        int day = 0;
        for (int j = 0; j < TOTAL_ROW; j++) {
            // New Row objects each time, so earlier cells, including a restored click copy, are
            // dropped.
            rows[j] = new Row(j);
            for (int i = 0; i < TOTAL_COL; i++) {
                int position = i + j * TOTAL_COL;  //单元格位置
                if (position >= firstDayWeek && position < firstDayWeek + monthDay) {
                    day = day + 1;
                    rows[j].cells[i] = new Cell(CalendarModel.modifyDayForObject(calendarModel, day), i, j);
                }
            }
        }
    }

    /**
     * Out-of-range columns or rows are ignored. selectedDay stores only the day number, and the
     * listener, if one is set, is told before the grid is redrawn.
     */
    private void measureClickCell(int col, int row) {
        if (col >= TOTAL_COL || row >= TOTAL_ROW) return;
        if (mClickCell != null) {
            // Puts the previous click copy back in its old slot; update() below rebuilds every row
            // afterwards.
            rows[mClickCell.j].cells[mClickCell.i] = mClickCell;
        }
        if (rows[row] != null) {
            mClickCell = new Cell(rows[row].cells[col].calendarModel, rows[row].cells[col].i, rows[row].cells[col].j);
            CalendarModel clickDate = rows[row].cells[col].calendarModel;
            selectedDay = clickDate.day;
            if (mCellClickListener != null) mCellClickListener.clickDate(clickDate);
            // Rebuilds and redraws, so the red ring moves to the newly selected day.
            this.update();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so pointer down and up events of extra fingers fall to default
        // and are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float disX = event.getX() - mDownX;
                float disY = event.getY() - mDownY;
                // Both axes must move less than touchSlop; any larger movement is treated as a
                // drag and does nothing.
                if (Math.abs(disX) < touchSlop && Math.abs(disY) < touchSlop) {
                    // The down point picks the cell: with 100-px cells, a tap at (250, 130) is
                    // column 2, row 1, slot 9.
                    int col = (int) (mDownX / mCellSpace);
                    int row = (int) (mDownY / mCellSpace);
                    //单元格在月历表格中的位置，只有当月日期所在的单元格可点击
                    int monthDay = RayUtils.getMonthDays(calendarModel.year, calendarModel.month);
                    int firstDayWeek = RayUtils.getWeekDayFromDate(calendarModel.year, calendarModel.month);
                    int position = col + row * TOTAL_COL;
                    // The same slot range as fillDate, so the blank leading and trailing cells
                    // never reach measureClickCell.
                    if (position >= firstDayWeek && position < monthDay + firstDayWeek ) {
                        measureClickCell(col, row);
                    }
                }
                break;
            default:
                break;
        }

        // Returning true for every action, DOWN included, keeps this view receiving the later UP.
        return true;
    }

    /**
     * Re-runs fillDate from calendarModel and then requests onDraw.
     */
    public void update() {
        fillDate();
        invalidate();
    }


    class Row {
        public Cell[] cells = new Cell[TOTAL_COL];
        public int j;

        public Row(int row) {
            this.j = row;
        }

        public void drawCells(Canvas canvas) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null) {
                    cells[i].drawSelf(canvas);
                }
            }
            // The rule runs along the row's top edge, so row 0 draws at y 0 and no rule closes the
            // last row.
            float y = mCellSpace * j;
            canvas.drawLine(0, y, mViewWidth, y, mLinepaint);
        }
    }

    /**
     * One day at column i and row j; drawSelf turns these into pixels by multiplying by
     * mCellSpace.
     */
    class Cell {
        public CalendarModel calendarModel;
        public int j;
        public int i;

        public Cell(CalendarModel calendarDate, int col, int row) {
            this.calendarModel = calendarDate;
            this.j = row;
            this.i = col;
        }


        public void drawSelf(Canvas canvas) {
            String content = calendarModel.day +"";
            float x = (float) (mCellSpace * (i + 0.5));
            float y = (float) (mCellSpace * (j + 0.5));
            float radius = mCellSpace / 3;
            boolean isBooked = false;
            //绘制选中日期背景效果
            for(int a=0;a<selectedList.size();a++){
                PaibanModel paibanModel = selectedList.get(a);
                // Month and day are padded to two digits (month 3 becomes 03) so the string can
                // match getRangeDate by equals.
                String tmpRangeDate = calendarModel.year+"-"+
                                        (calendarModel.month>9?calendarModel.month:("0"+calendarModel.month)) +"-"+
                                        (calendarModel.day>9?calendarModel.day:("0"+calendarModel.day));
                // The first match draws the filled circle and ends the scan.
                if( tmpRangeDate.equals(paibanModel.getRangeDate())){
                    canvas.drawCircle(x, y, radius, mCirclePaint);  //预定日期使用圆底表示
                    isBooked = true;
                    break;
                }
            }
            //绘制选中日期红圈效果
            if(calendarModel.day == selectedDay){
                // The ring is stroked on top of any filled circle, with the same centre and
                // radius.
                canvas.drawCircle(x, y, radius, mLoopPaint);//选中日期带红圈
            }
            //设置日期文字颜色：过去置灰，预定日期白色，其余黑色
            if( calendarModel.year*10000+calendarModel.month*100+calendarModel.day <
                    RayUtils.getYear()*10000+RayUtils.getMonth()*100+RayUtils.getCurrentMonthDay()){ //小于当前日期的时间置灰
                // Packing dates as year*10000 + month*100 + day keeps calendar order, since month
                // and day stay under 100. This test comes first, so a past booked day is gray, not
                // white.
                mTextPaint.setColor(CalendarCardView.this.getResources().getColor(R.color.gray));
            }else if(isBooked){
                mTextPaint.setColor(CalendarCardView.this.getResources().getColor(R.color.white));
            }else{
                mTextPaint.setColor(CalendarCardView.this.getResources().getColor(R.color.black));
            }
            // The text is centred across the cell; its baseline sits at 0.7 of the cell minus half
            // the first character's width.
            x = (float) ((i + 0.5) * mCellSpace - mTextPaint.measureText(content) / 2);
            y = (float) ((j + 0.7) * mCellSpace - mTextPaint.measureText(content, 0, 1) / 2);
            canvas.drawText(content, x, y, mTextPaint);
        }

    }
    public interface  OnCellClickListener{
        void clickDate(CalendarModel calendarDate);
    }
}
