package app.client;

public abstract class ModelBase {
}
