package org.dorlerio.scala.recipes.migrate.akka;

import java.util.regex.Pattern;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds classic Akka actor messaging patterns.
 * <p>
 * This recipe detects patterns like:
 * <ul>
 *   <li>{@code actorRef ! msg} (tell operator)</li>
 *   <li>{@code actorRef.tell(msg)} (explicit tell)</li>
 * </ul>
 * and marks the enclosing method for manual migration to typed actors.
 */
public class MigrateActorRefTell extends Recipe {

    /**
     * Matches only a receiver spelled exactly actorRef. The leading \b keeps names like myactorRef
     * out, \s* accepts both "actorRef ! msg" and "actorRef!msg", and "actorRef != other" is no tell.
     */
    private static final Pattern BANG_PATTERN = Pattern.compile("\\bactorRef\\s*!(?!=)");
    /**
     * The trailing \b requires tell to end there, so actorRef.teller does not match.
     */
    private static final Pattern TELL_PATTERN = Pattern.compile("\\bactorRef\\.tell\\b");

    @Getter
    final String displayName = "Migrate classic actor tell to typed ActorRef";

    @Getter
    final String description = "Finds classic Akka actor messaging patterns (`actorRef ! msg` or `actorRef.tell(msg)`). " +
               "Consider migrating to typed `ActorRef` messaging.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J m = super.visitMethodDeclaration(method, ctx);
                if (method.getBody() != null) {
                    // Children are visited first through super, but this test reads the unvisited
                    // body. The marker goes on the visited result m, so the whole method is
                    // marked.
                    String bodyText = method.getBody().print(getCursor());
                    if (BANG_PATTERN.matcher(bodyText).find() ||
                        TELL_PATTERN.matcher(bodyText).find()) {
                        return SearchResult.found(m, "Classic actor tell; consider migrating to typed ActorRef");
                    }
                }
                return m;
            }
        };
    }
}
