package oracle.pgx.runtime;

/**
 * The graph that compiled programs run on; its library's version is recorded in their JARs.
 */
public class GmGraph {
}
