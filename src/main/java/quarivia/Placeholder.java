package quarivia;

/**
 * An empty public class that declares no members and holds no state.
 */
public class Placeholder {

}
