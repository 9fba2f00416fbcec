package com.norvanix.oam.service;

import java.lang.reflect.Type;
import java.util.List;
import java.util.stream.Collectors;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * getDirectType must return the entity type M and getReverseType the dto type T. Swapping them
 * makes both directions map to the wrong class.
 */
@Service
public abstract class AbstractDtoService<M, T> {

    @Autowired
    protected ModelMapper modelMapper;

    /**
     * Convert dto object to entity model object
     */
    public M convertToEntity(T value) {
        return reverse(value);
    }

    /**
     * Convert entity model object to dto object
     */
    public T convertToDto(M value) {
        return map(value);
    }

    /**
     * Convert list of models to list of Dto
     */
    public List<T> convertToDto(List<M> models) {
        // An empty list gives an empty list; a null list throws.
        return models.stream().map(this::map).collect(Collectors.toList());
    }

    private T map(M v) {
        return modelMapper.map(v, getReverseType());
    }

    private M reverse(T v) {
        return modelMapper.map(v, getDirectType());
    }

    protected abstract Type getDirectType();

    protected abstract Type getReverseType();
}
