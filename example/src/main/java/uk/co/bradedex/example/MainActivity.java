package uk.co.bradedex.example;

/**
 * The launcher activity of the example app.
 */
public class MainActivity {

    /**
     * Returns the greeting shown on start.
     *
     * @return the greeting
     */
    public String greeting() {
        // TODO: greet the user by name
        return "Hello";
    }
}
