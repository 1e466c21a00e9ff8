/*
 * Runs the database recipes on small Scala snippets, comparing either rewritten text or text with
 * ~~> before each flagged element.
 */
package org.dorlerio.scala.recipes;

import org.dorlerio.scala.recipes.migrate.database.*;
import org.junit.jupiter.api.Test;

import static org.dorlerio.scala.recipes.RecipeAssert.assertFound;
import static org.dorlerio.scala.recipes.RecipeAssert.assertRecipe;

class DatabaseTest {
    @Test
    void migrateAnorm() {
        // The anorm wildcard import is removed and anormext.Syntax is kept, so a package that
        // merely shares the prefix is left alone.
        assertRecipe(new MigrateAnorm(), "import anormext.Syntax\nimport anorm._\n", "import anormext.Syntax\n");
    }

    @Test
    void migratePhantomDsl() {
        // Only the phantom dsl import is removed; another outworkers package stays.
        assertRecipe(new MigratePhantomDsl(), "import com.outworkers.util.X\nimport com.outworkers.phantom.dsl._\n",
                "import com.outworkers.util.X\n");
    }

    @Test
    void migrateScalikeJdbc() {
        // scalikejdbcx, which shares the prefix, stays while the scalikejdbc wildcard import goes.
        assertRecipe(new MigrateScalikeJdbc(), "import scalikejdbcx.Y\nimport scalikejdbc._\n", "import scalikejdbcx.Y\n");
    }

    @Test
    void secureSqlQueries() {
        // The sql interpolator is marked at the literal, an SQL call on an s-string is marked at
        // its def, and a plain s-string is not flagged.
        assertFound(new SecureSqlQueries(), "SQL string found; ensure parameterized queries are used to prevent injection", """
                val q = sql"select 1"
                def find(id: Int) = SQL(s"x $id")
                def show(id: Int) = s"Order $id"
                """, """
                val q = ~~>sql"select 1"
                ~~>def find(id: Int) = SQL(s"x $id")
                def show(id: Int) = s"Order $id"
                """);
    }
}
