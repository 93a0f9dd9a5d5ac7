package com.ibm.tyto.spi;

import com.galvofen.wsf.support.spring.subsystem.SubsystemBuilder;
import com.galvofen.wsf.support.spring.subsystem.SubsystemBuilderAware;

import javax.sql.DataSource;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Builds a triple store from a Spring bean file on the class path. Callers register the beans they
 * supply (and any replacements of the file's defaults) before the store is first asked for; the
 * beans are made on that first request. The factory is also the builder handed to every
 * SubsystemBuilderAware bean it makes, so destroying it destroys those beans.
 *
 * @param <T> the type of the store
 */
public abstract class AbstractTripleStoreFactory<T> implements SubsystemBuilder {

    private final DefaultListableBeanFactory _beanFactory = new DefaultListableBeanFactory();
    private final String _beanName;
    private final Class<T> _type;

    /**
     * Reads the bean definitions; no bean is made yet.
     *
     * @param configLocation the bean file, e.g. "classpath:/a/b/beans.xml"
     * @param beanName the name of the store bean
     * @param type the type of the store
     * @param loader the class loader for the file and the bean classes
     */
    protected AbstractTripleStoreFactory(String configLocation, String beanName, Class<T> type,
            ClassLoader loader) {
        _beanName = beanName;
        _type = type;
        _beanFactory.setBeanClassLoader(loader);
        _beanFactory.addBeanPostProcessor(new BeanPostProcessor() {
            public Object postProcessBeforeInitialization(Object bean, String name) {
                if (bean instanceof SubsystemBuilderAware) {
                    ((SubsystemBuilderAware) bean).setSubsystemBuilder(AbstractTripleStoreFactory.this);
                }
                return bean;
            }

            public Object postProcessAfterInitialization(Object bean, String name) {
                return bean;
            }
        });
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(_beanFactory);
        reader.setBeanClassLoader(loader);
        reader.setResourceLoader(new DefaultResourceLoader(loader));
        reader.loadBeanDefinitions(configLocation);
    }

    /**
     * Supplies the data source the store keeps its triples in.
     *
     * @param dataSource the data source
     */
    public abstract void setDataSource(DataSource dataSource);

    /**
     * Replaces the default transaction manager.
     *
     * @param txManager the transaction manager
     */
    public abstract void setTransactionManager(PlatformTransactionManager txManager);

    /**
     * Chooses the transaction manager for a transaction model; a model that needs no manager of its
     * own keeps the default.
     *
     * @param model the transaction model
     */
    public void setTxModel(TxModel model) {
        setTransactionManager(TxManagerStack.getInstance().create(model));
    }

    /**
     * Registers a bean under a name, replacing the file's definition of that name. Must be called
     * before the store is first asked for.
     *
     * @param name the bean name
     * @param bean the bean
     */
    protected void registerSingleton(String name, Object bean) {
        _beanFactory.registerSingleton(name, bean);
    }

    /**
     * @return the store, made with its beans on the first call
     */
    public T getObject() {
        return _type.cast(_beanFactory.getBean(_beanName, _type));
    }

    /**
     * Destroys the beans this factory made.
     */
    public void destroy() {
        _beanFactory.destroySingletons();
    }
}
