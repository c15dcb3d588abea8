/*
 * Script bean that, when the script engine calls initialize with its BeanContext, keeps a Supplier
 * of ContentTypeService from that context.
 */
package talvoza.app.riverse;

import com.enonic.xp.schema.content.ContentTypeService;
import com.enonic.xp.script.bean.BeanContext;
import com.enonic.xp.script.bean.ScriptBean;

import java.util.function.Supplier;

import org.osgi.service.component.annotations.Component;

@Component(immediate = true)
public class RiverseToolService implements ScriptBean {

    /**
     * Null until initialize runs.
     */
    Supplier<ContentTypeService> contentTypeService;

    @Override
    public void initialize( final BeanContext context ) {
        this.contentTypeService = context.getService( ContentTypeService.class );
    }
}
