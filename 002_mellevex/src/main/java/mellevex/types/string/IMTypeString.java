package mellevex.types.string;

import mellevex.types.IMType;

/** Text values. */
public class IMTypeString extends IMType
{
}
