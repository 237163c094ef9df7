/**
 * One hull row of a triangle: the x where the row starts or ends and the values carried along
 * the edges in 24.8 fixed point (gzpoly3 uses mapx and mapy, texpoly3 all three).
 */
public class PL
{
    int x,mapx,mapy,mapz;
}
