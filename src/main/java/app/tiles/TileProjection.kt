/*
 * Converts between a world rectangle spanning minX..maxX and minY..maxY and a grid of columns by
 * rows tiles. Forward methods scale a tile position by the cell size. Inverse methods normalize a
 * coordinate to the rectangle before passing it to TileMath.
 */
package app.tiles

import ovh.plrapps.mapview.ReferentialData
import app.math.RotationMath
import app.math.TileMath

class TileProjection(
    private val columns: Int,
    private val rows: Int,
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double
) {
    /**
     * If maxX equals minX, width is zero and the inverse methods get infinite or NaN positions.
     */
    private val width = maxX - minX
    private val height = maxY - minY

    fun projectX(rd: ReferentialData, x: Float, y: Float): Double {
        // The center is scaled by columns and rd.scale, and the angle is converted to radians,
        // before rotating.
        return RotationMath.rotateX(x, y, rd.centerX * columns * rd.scale, rd.centerY * rows * rd.scale, RotationMath.angleToRadians(rd.angle))
    }

    fun projectY(rd: ReferentialData, x: Float, y: Float): Double {
        return RotationMath.rotateY(x, y, rd.centerX * columns * rd.scale, rd.centerY * rows * rd.scale, RotationMath.angleToRadians(rd.angle))
    }

    fun tileToX(tile: Float): Double {
        // Example: minX 0, maxX 1000, 10 columns: tile 2.5 gives 0 + 2.5*1000/10 = 250.
        return minX + tile.times(width).div(columns)
    }
    fun tileToY(tile: Float): Double {
        return minY + tile.times(height).div(rows)
    }

    fun fractionToX(fraction: Float, divisor: Float): Double {
        // Fraction 5 with divisor 2 becomes tile position 2.5.
        return tileToX(fraction.div(divisor))
    }
    fun fractionToY(fraction: Float, divisor: Float): Double {
        return tileToY(fraction.div(divisor))
    }

    fun xToTileCell(x: Double, fraction: Float): Int {
        return TileMath.cell(xToTileIndex(x), fraction)
    }
    fun xToFractionScaled(x: Double, fraction: Float): Float {
        return TileMath.fractionScaled(xToFraction(x), fraction)
    }

   fun yToTileCell(y: Double, fraction: Float): Int {
        return TileMath.cell(yToTileIndex(y), fraction)
    }
    fun yToFractionScaled(y: Double, fraction: Float): Float {
        return TileMath.fractionScaled(yToFraction(y), fraction)
    }

    fun xToTileIndex(x: Double): Int {
        // Example: x 250 with minX 0 and width 1000 normalizes to 0.25.
        return TileMath.cell(columns, (x.minus(minX)).div(width).toFloat())
    }
    fun xToFraction(x: Double): Float {
        return TileMath.fractionScaled(columns.toFloat(), (x.minus(minX)).div(width).toFloat())
    }

    fun yToTileIndex(y: Double): Int {
        return TileMath.cell(rows, (y.minus(minY)).div(height).toFloat())
    }
    fun yToFraction(y: Double): Float {
        return TileMath.fractionScaled(rows.toFloat(), (y.minus(minY)).div(height).toFloat())
    }
}
