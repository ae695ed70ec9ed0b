/*
 * Plugin that registers Green-Marl support: it reports Language.GM and builds a new GmCompiler for
 * every getCompiler call, passing the given configuration.
 */
package oracle.pgx.compilers.gm;

import oracle.pgx.common.AbstractPlugin;
import oracle.pgx.compilers.GmCompilation;
import oracle.pgx.compilers.Language;
import oracle.pgx.compilers.PgxCompiler;
import oracle.pgx.compilers.PgxCompilerFacade;
import oracle.pgx.config.PgxConfig;

/**
 * Compiler facade to handle {@link Language#GM} requests.
 */
public class GmCompilerFacade extends AbstractPlugin implements PgxCompilerFacade<GmCompilation> {
    @Override
    public Language getLanguage() {
        return Language.GM;
    }

    @Override
    public PgxCompiler<GmCompilation> getCompiler(PgxConfig pgxConfig) {
        return new GmCompiler(pgxConfig);
    }
}
