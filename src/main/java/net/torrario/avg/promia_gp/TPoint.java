/*
 * Mutable x and y pair used for tap positions in canvas coordinates.
 */
package net.torrario.avg.promia_gp;

// キャンバス上の座標
class TPoint
{
	public int x;
	public int y;

	TPoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
