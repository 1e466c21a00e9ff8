package org.dorlerio;

import lombok.Value;

/**
 * A source file whose printed text a recipe run changed.
 */
@Value
public class Result {
    SourceFile before;
    SourceFile after;
}
