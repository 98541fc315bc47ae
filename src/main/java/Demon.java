/*
 * Models an enemy that chases a given hero position by one pixel per axis every m-th call to move,
 * cycling a three-frame 20x20 sprite. It tests overlap with the hero using a box and draws itself,
 * plus two eye pixels, offset by the scroll. reset restores the start position.
 */
import com.siemens.mp.color_game.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Demon
{
	private int xPos;
	private int origXPos;
	private int dx;
	private int yPos;
	private int origYPos;
	private int dy;
	private int move;
	private int moveCounter;
	private int currentFrame;
	private int leftX;
	private int rightX;
	private int bothY;
	private Sprite demonSprite;
	
	
	public Demon( Image demonImage, int x, int y, int m )
	{
		demonSprite = new Sprite( demonImage, 20, 20 );
		
		origXPos = x;
		origYPos = y;
		move = m;
		currentFrame = 0;
		
		reset();
	}
	
	public void reset()
	{
		xPos = origXPos;
		yPos = origYPos;
		
		leftX = xPos - 3;
		rightX = xPos + 2;
		bothY = yPos - 5;
		
		
		dx = 0;
		dy = 0;
		moveCounter = 0;
	}
	
	public void move( int hx, int hy )
	{		
		moveCounter++;
		// With m = 3, the demon steps only on every third call.
		if( moveCounter == move )
		{
			moveCounter = 0;
			
			// Animate the demon sprite
			currentFrame++;
			if( currentFrame == 3 )
			{
				currentFrame = 0;
			}
			demonSprite.setFrame( currentFrame );
			
			// Get direction from hero
			dx = hx - xPos;
			dy = hy - yPos;
			
			// Make small chase step towards hero
			if( dx > 0 )
			{
				// Each axis is reduced to its sign, so steps can be diagonal: a demon at (45,45)
				// chasing (50,40) moves to (46,44).
				dx = 1;
			}
			else if( dx < 0 )
			{
				dx = -1;
			}
			
			if( dy > 0 )
			{
				dy = 1;
			}
			else if( dy < 0 )
			{
				dy = -1;
			}
			
			xPos += dx;
			yPos += dy;
			
			// The eyes shift one extra pixel toward the direction of travel.
			leftX = xPos - 3 + dx;
			rightX = xPos + 2 + dx;
			bothY = yPos - 5 + dy;
		}
	}
	
	public int getXPos()
	{
		return xPos;
	}
	
	public int getYPos()
	{
		return yPos;
	}
	
	public boolean collide( int hx, int hy )
	{
		// Collision occurs when the hero point offset by 4 lies within 8 pixels of the demon
		// centre on both axes.
		if( ( hx + 4 >= xPos - 8 ) &&
			( hx + 4 <= xPos + 8 ) &&
			( hy + 4 >= yPos - 8 ) &&
			( hy + 4 <= yPos + 8 ) )
		{
			return true;
		}
		else
		{
			return false;	
		}
	}
	
	public void paint( Graphics g, int scrollX, int scrollY )
	{
		// Subtracting half the 20-pixel frame centres the sprite on xPos, yPos.
		demonSprite.setPosition( scrollX + xPos - 10, scrollY + yPos - 10 );

		
		demonSprite.paint( g );
		
		// Draw eyes
		g.drawLine( scrollX + leftX, scrollY + bothY, scrollX + leftX, scrollY + bothY );
		g.drawLine( scrollX + rightX, scrollY + bothY, scrollX +  rightX, scrollY + bothY );
	}
}
