/*
 * Draws a square 3 x 3 grid of dots and records a single stroke across it. Touch points go through
 * handleMove, which finds the dot under the finger with cellAt and adds it with addCell. The
 * ordered pattern list and the selected grid are kept in step, so each dot is taken at most once.
 * onDraw colours the lines and selected dots by displayMode and follows the finger from the last
 * dot. A new touch-down clears the old pattern and any Wrong colouring.
 */
package kr.go.galrovel.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of dots that the user connects with one stroke. When the finger is lifted the
 * connected cells, in drawing order, go to the OnPatternListener.
 */
public class PatternView extends View {
	public static final int SIZE = 3;

	/**
	 * One dot of the grid.
	 */
	public static class Cell {
		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		/**
		 * Checks the range, so a cell outside the grid fails here and never reaches the selected
		 * array.
		 */
		public static Cell of(int row, int column) {
			if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
				throw new IllegalArgumentException("cell out of the grid: " + row + "," + column);
			}
			return new Cell(row, column);
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
		}

		@Override
		public int hashCode() {
			// Gives 0 to 8, one per cell, which fits equals and matches the numbering
			// PatternHasher stores.
			return row * SIZE + column;
		}

		@Override
		public String toString() {
			return "(" + row + "," + column + ")";
		}
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternDetected(List<Cell> pattern);
	}

	/**
	 * How the drawn pattern is coloured: Correct while drawing or when accepted, Wrong when refused.
	 */
	public enum DisplayMode {
		Correct, Wrong
	}

	/**
	 * The cells in drawing order; selected marks the same cells by row and column for quick
	 * lookup.
	 */
	private final List<Cell> pattern = new ArrayList<Cell>();
	private final boolean[][] selected = new boolean[SIZE][SIZE];
	private OnPatternListener listener;
	private DisplayMode displayMode = DisplayMode.Correct;
	private boolean inputEnabled = true;
	private boolean inProgress = false;
	/**
	 * Stays -1 until the first touch, so onDraw draws no line to the finger before then.
	 */
	private float touchX = -1;
	private float touchY = -1;

	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PatternView(Context context) {
		this(context, null);
	}

	public PatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotPaint.setColor(Color.GRAY);
		selectedPaint.setStyle(Paint.Style.FILL);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		invalidate();
	}

	public void setInputEnabled(boolean inputEnabled) {
		this.inputEnabled = inputEnabled;
	}

	public List<Cell> getPattern() {
		return new ArrayList<Cell>(pattern);
	}

	public void clearPattern() {
		pattern.clear();
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				selected[i][j] = false;
			}
		}
		displayMode = DisplayMode.Correct;
		inProgress = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the view square. If one side measures 0, the other side is used instead: a width
		// of 720 and a height of 0 give 720 x 720.
		int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
		if (side == 0) {
			side = Math.max(getMeasuredWidth(), getMeasuredHeight());
		}
		setMeasuredDimension(side, side);
	}

	private float cellWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
	}

	private float centerX(int column) {
		return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
	}

	private float centerY(int row) {
		return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
	}

	/**
	 * The cell whose dot area holds the point, or null.
	 */
	private Cell cellAt(float x, float y) {
		// The hit circle is 35% of the smaller cell side: cells of 100 px give a radius of 35.
		// Neighbouring circles cannot overlap, so at most one cell can match.
		float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
		for (int row = 0; row < SIZE; row++) {
			for (int column = 0; column < SIZE; column++) {
				float dx = x - centerX(column);
				float dy = y - centerY(row);
				if (dx * dx + dy * dy <= radius * radius) {
					return Cell.of(row, column);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		if (!pattern.isEmpty()) {
			// A dot passed over on the straight line between two dots is connected as well.
			Cell last = pattern.get(pattern.size() - 1);
			int dRow = cell.getRow() - last.getRow();
			int dColumn = cell.getColumn() - last.getColumn();
			// Only an even step in both directions has a dot in the middle. (0,0) to (2,2) gives
			// (1,1), and (0,1) to (2,1) gives (1,1). A step such as (0,0) to (1,2) has no middle
			// dot.
			if (dRow % 2 == 0 && dColumn % 2 == 0) {
				int midRow = last.getRow() + dRow / 2;
				int midColumn = last.getColumn() + dColumn / 2;
				if (!selected[midRow][midColumn]) {
					selected[midRow][midColumn] = true;
					pattern.add(Cell.of(midRow, midColumn));
				}
			}
		}
		selected[cell.getRow()][cell.getColumn()] = true;
		pattern.add(cell);
	}

	private void handleMove(float x, float y) {
		Cell cell = cellAt(x, y);
		// Skipping a dot that is already selected stops a cell from entering the pattern twice.
		if (cell != null && !selected[cell.getRow()][cell.getColumn()]) {
			addCell(cell);
		}
		// Stored even when no dot is hit, so the live line can end at the finger.
		touchX = x;
		touchY = y;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the gesture unconsumed while input is off.
		if (!inputEnabled || !isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				clearPattern();
				inProgress = true;
				if (listener != null) {
					listener.onPatternStart();
				}
				handleMove(event.getX(), event.getY());
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (inProgress) {
					// Replays the batched points between frames, so a quick stroke does not jump
					// over a dot.
					for (int i = 0; i < event.getHistorySize(); i++) {
						handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
					}
					handleMove(event.getX(), event.getY());
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (inProgress) {
					// Takes the lift point before ending the stroke, so a dot reached only at the
					// lift still counts.
					handleMove(event.getX(), event.getY());
					inProgress = false;
					invalidate();
					// A touch that hit no dot reports nothing. The listener gets a copy, so a
					// later clearPattern does not empty a list it keeps.
					if (!pattern.isEmpty() && listener != null) {
						listener.onPatternDetected(getPattern());
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				clearPattern();
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int color = displayMode == DisplayMode.Wrong ? Color.rgb(0xD3, 0x2F, 0x2F) : Color.rgb(0x19, 0x76, 0xD2);
		// The dot radius is 8% of the cell side: a 100 px cell gives 8 px dots, 16 px selected
		// dots and an 8 px line width.
		float dotRadius = Math.min(cellWidth(), cellHeight()) * 0.08f;
		selectedPaint.setColor(color);
		linePaint.setColor(color);
		linePaint.setStrokeWidth(dotRadius);

		for (int i = 1; i < pattern.size(); i++) {
			Cell from = pattern.get(i - 1);
			Cell to = pattern.get(i);
			canvas.drawLine(centerX(from.getColumn()), centerY(from.getRow()), centerX(to.getColumn()), centerY(to.getRow()), linePaint);
		}
		if (inProgress && !pattern.isEmpty() && touchX >= 0) {
			Cell last = pattern.get(pattern.size() - 1);
			canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), touchX, touchY, linePaint);
		}
		for (int row = 0; row < SIZE; row++) {
			for (int column = 0; column < SIZE; column++) {
				if (selected[row][column]) {
					canvas.drawCircle(centerX(column), centerY(row), dotRadius * 2, selectedPaint);
				} else {
					canvas.drawCircle(centerX(column), centerY(row), dotRadius, dotPaint);
				}
			}
		}
	}
}
