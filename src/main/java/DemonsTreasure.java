/*
 * Entry class passing a new DemonsTreasureCanvas and two colours to BSMenu.
 */
import com.bsg.siemens.BSMenu;

public class DemonsTreasure
	extends BSMenu
{
	
	public DemonsTreasure()
	{
		super( new DemonsTreasureCanvas(), true, true, new int[] { 0xffffff, 0x0 } );
	}
}
