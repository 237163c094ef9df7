/**
 * A triangle on the screen: x and y of its three vertices.
 */
public class POLY3_2
{
    int x[]=new int[3];
    int y[]=new int[3];
}
