package general;

/**
 * Marker of the modules that Registry.GetModule makes by class name.
 */
public interface ICoreModule
{
}
