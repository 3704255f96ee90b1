/*
 * Declares two accessors, each mapping a row index to an int bound, one for top and one for
 * bottom.
 */
package es.belratix.menu.ruta;

public interface RowBoundsAccess {

	int espectral$rowTop(int index);

	int espectral$rowBottom(int index);
}
