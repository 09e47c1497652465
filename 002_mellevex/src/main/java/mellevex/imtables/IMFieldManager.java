package mellevex.imtables;

/** The fields of the worklist tables. */
public class IMFieldManager extends IMBaseFieldManager
{
}
