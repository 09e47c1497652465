package mellevex.tables;

/** Describes the fields a result of a table holds. */
public class FieldManager
{
}
