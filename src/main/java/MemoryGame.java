/*
 * Holds the whole state of a memory card game on a 5 by 6 grid of 15 hidden pairs. shuffle deals
 * distinct tile values into pairs and mixes them, and reset starts a round. The caller then stores
 * a key code with setAction and calls processAction, which moves a wrapping cursor or opens cards.
 * A third fire press scores the two open cards, settles them and ends the game once every card is
 * matched. The view reads cards, card states, cursor and score through the getters.
 */
import java.util.Random;

/* The class that does the real "work" of the game. All rules and status information are kept by
 * this class.
 */


public final class MemoryGame 	
{
	private int cursorRow;
	private int cursorColumn;
	/**
	 * Key code consumed by processAction and cleared to 0 after each call; 1 to 4 move the cursor
	 * and 10 opens or settles cards.
	 */
	private int action;
	
	private boolean finished = false;
	private int score = 0;
	private int timeLeft = 50;
	/**
	 * Round phase: 1 before reset, 2 with no card open, 22 with one open, 23 with two open and
	 * waiting for a settling press, 13 once all cards are matched; processAction only acts in 2,
	 * 22 and 23.
	 */
	private int state = 1;

	private Random random;	
	private int valueRange = 16;
	private int[] shuffledTiles = null;
	private int[][] cards = null;
	private int[][] cardStates = null;
	private int tileCount = 15;
	private int rows = 5;
	private int columns = 6;
	private int moves = 0;
	private String matchSound = "yoohoo.wav";
	/**
	 * Set to matchSound when the second opened card completes a pair; nothing in this class clears
	 * it.
	 */
	String pendingSound = "";
		
		
	public MemoryGame()
	{
		random = new Random();
		shuffledTiles = new int[tileCount];		// How many differrent tiles in memory game
		cards = new int[rows][columns];
		cardStates = new int[rows][columns];
	}
	
	public final void shuffle()
	{
		for (int i = 0; i < tileCount; i++) shuffledTiles[i] = -1;
		for (int i = tileCount; i > 0; i--)
		{
			// The modulus is i+1, so each draw lies in 0..i once negative remainders are flipped
			// below.
			int tile = random.nextInt() % (valueRange+i-tileCount);
			
			if (tile < 0)
			{
				tile = (-tile);
			}
			int j = 0;
			// Probe forward from the drawn value, wrapping from 15 to 0 and rescanning from the
			// start after every bump, until the value is not yet stored, so all stored values
			// differ.
			while (j < tileCount)
			{
				if (shuffledTiles[j] == tile)
				{
					tile++;
					if (tile >= tileCount) tile = 0;
					j = 0;
				}
				else j++;
			}
			shuffledTiles[i-1] = tile;
		}
								
		// Build a numeric picture of the play-field from the shuffled tiles
		int count = 0;
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				// (i+rows*j)/2 runs 0..14 and reaches each index twice, so every tile appears
				// exactly once as a pair; e.g. (4,0) gives 4/2 and (0,1) gives 5/2, both
				// shuffledTiles[2].
				cards[i][j] = shuffledTiles[(i+rows*j)/2];
				cardStates[i][j] = 0;	// 0 = closed, 1 = open and exposed, -1 = open and matched
			}
		}
		// Make few random card swappings to more mix the field
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				// Swap each cell with a random cell; swapping keeps each value's count, so the
				// pairs survive.
				int k = random.nextInt() % rows;
				int l = random.nextInt() % columns;
				if (k < 0) k = (-k);
				if (l < 0) l = (-l);
				int tmp = cards[k][l];
				cards[k][l] = cards[i][j];
				cards[i][j] = tmp;
			}
		}
	}
	
	public final void reset()
	{
		cursorRow = 0;
		cursorColumn = 0;
		finished = false;
		action = 0;
		score = 0;
		timeLeft = 50;
		moves = 0;
		state = 2;
	}
	
	public final void processAction()
	{
		if ((state == 2) || (state == 22) || (state == 23))
		{
		// Movement codes may push the cursor one step off the grid; the wrap below pulls it back.
		switch (action)
		{
			case 4 : cursorColumn++; break;	// Right
			case 3 : cursorColumn--; break;	// Left
			case 2 : cursorRow--; break;	// Up
			case 1 : cursorRow++; break;		// Down
			case 10 : 			// Fire or Selected Key
				if ((state == 2) && (cardStates[cursorRow][cursorColumn] == 0))
				{
					cardStates[cursorRow][cursorColumn] = 1;
					state = 22;
				}
				else if ((state == 22) && (cardStates[cursorRow][cursorColumn] == 0))
				{
					cardStates[cursorRow][cursorColumn] = 1;
					if (getPairPoints() > 0) pendingSound = matchSound;
					state = 23;
				}
				else if (state == 23)
				{
					// A third fire press settles both open cards wherever the cursor is, counts a
					// move, then scans for any card not yet matched.
					score += getPairPoints();
					if (getPairPoints() > 0) settleCards(true);
					else settleCards(false);
					moves++;
					
					// Check if all tiles have been matched
					boolean ok = true;
					for (int i = 0; i < rows; i++)
					{
						boolean loopIsDone = false;
						for (int j = 0; j < columns; j++)
						{
							if (cardStates[i][j] > -1)
							{
								ok = false;
								loopIsDone = true;
								break;
							}
						}
						if (loopIsDone) break;
					}
					
					// In state 13, processAction ignores every action until setState or reset
					// changes the state.
					if (ok == false) state = 2; else {finished = true; state = 13;}
					
				}
		}	// End of switch
		}	// End of if(state)
		// Wrap to the opposite edge, e.g. column -1 becomes 5 and row 5 becomes 0.
		if (cursorColumn < 0) cursorColumn = columns-1;
		if (cursorColumn > columns-1) cursorColumn = 0;
		if (cursorRow < 0) cursorRow = rows-1;
		if (cursorRow > rows-1) cursorRow = 0;
		action = 0;	// Reset
	}
	
	/**
	 * Returns 0 unless the first two open cards in row order hold equal values; with one card
	 * open, its value is compared against the sentinel -2. Points use count, the unmatched cards
	 * including the two open ones, plus 30, minus moves, capped at 30. With 30 unmatched cards and
	 * 0 moves this gives 30*31 = 930, and with 10 unmatched after 25 moves it gives 15*16 = 240. A
	 * result of 2 or less yields a flat 2.
	 */
	private int getPairPoints()
	{
		int oneCard = -1;
		int anotherCard = -2;
		int count = 0;
		
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				if (cardStates[i][j] > -1)
				{
					count++;
					if ((oneCard == -1) && (cardStates[i][j] == 1)) oneCard = cards[i][j];
					else if ((anotherCard == -2) && (cardStates[i][j] == 1)) anotherCard = cards[i][j];
				}
			}
		}
		if (oneCard == anotherCard)
		{
			int score = rows*columns+count-moves;
			if (score > rows*columns) score = rows*columns;

			if (score > 2)
			{			
				return score*(score+1);
			}
			return 2;
		}
		return 0;
	}
	
	/**
	 * Marks every open card as matched (-1) when matched is true, otherwise closes it back to 0.
	 */
	private void settleCards(boolean matched)
	{
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				if (cardStates[i][j] == 1)
				{
					if (matched) cardStates[i][j] = -1;
					else cardStates[i][j] = 0;
				}
			}
		}
	}

	public final void setAction(int action)
	{
		this.action = action;
	}
	
	public final boolean isFinished()
	{
		return finished;
	}
	
	public final int getScore()
	{
		return score;
	}
	
	public final int getTimeLeft()
	{
		return timeLeft;
	}
	
	public final int getCursorRow()
	{
		return cursorRow;
	}
	
	public final int getCursorColumn()
	{
		return cursorColumn;
	}

	/**
	 * Accepts any value, unlike setCursorColumn; the next processAction maps a row below 0 to the
	 * last row and one past the end to 0.
	 */
	public final void setCursorRow(int row)
	{
		cursorRow = row;
	}
		
	public final void setCursorColumn(int column)
	{
		// Out-of-range columns are ignored, leaving the cursor where it was.
		if ((column >= 0) && (column < columns)) cursorColumn = column;
	}
	
	public final void setState(int state)
	{
		this.state = state;
	}
	
	public final int getState()
	{
		return this.state; 
	}
	
	public final void setTimeLeft(int timeLeft)
	{
		// timeLeft is only stored here; no method in this class counts it down.
		this.timeLeft = timeLeft;
	}
	
	public final void setFinished()
	{
		finished = true;
	}
	
	public final int getValueRange()
	{
		return this.valueRange;
	}
	
	public final int getCard(int row, int column)
	{
		return this.cards[row][column];
	}
	
	public final int getColumns()
	{
		return this.columns;
	}
	
	public final int getRows()
	{
		return this.rows;
	}
	
	public final int getCardState(int row, int column)
	{
		return this.cardStates[row][column];
	}
}	// End of class MemoryGame
