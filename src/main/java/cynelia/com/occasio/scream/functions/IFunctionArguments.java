package cynelia.com.occasio.scream.functions;

import cynelia.com.occasio.io.types.Type;

/** The arguments a function is called with. */
public interface IFunctionArguments {
    /** Throws UnexpectedArgumentIndex past the last argument. */
    Type.Any get(int index);

    /** Null past the last argument. */
    Type.Any getOptional(int index);

    int getArgsCount();
}
