package app.shared.persistent;

public abstract class PersistentBlob {
}
