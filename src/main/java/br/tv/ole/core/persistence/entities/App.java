package br.tv.ole.core.persistence.entities;

/**
 * Holds the app states that Converters stores by name.
 */
public class App {

    public enum AppStatus {
        ENABLED,
        DISABLED
    }

    public enum AppSituation {
        NOT_INSTALLED,
        INSTALLED,
        OUTDATED
    }
}
