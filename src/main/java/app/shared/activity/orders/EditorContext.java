package app.shared.activity.orders;

/**
 * The view builder of an order editor row under the name the editors and alert fields use; it is
 * an OrderViewBuilder.
 */
public class EditorContext extends OrderViewBuilder {
}
