/*
 * Lists metrics as MetricDto objects, using the ModelMapper conversion inherited from
 * AbstractDtoService with Metric as the entity type and MetricDto as the DTO type.
 */
package com.norvanix.oam.service;

import com.norvanix.oam.dto.metric.MetricDto;
import com.norvanix.oam.dto.metric.MetricFindDto;
import com.norvanix.oam.model.Metric;
import com.norvanix.oam.repository.MetricRepository;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Can convert Metric object to MetricDto and reverse
 */
@Service
public class MetricService extends AbstractDtoService<Metric, MetricDto> {

    @Autowired
    private MetricRepository metricRepository;

    /**
     * getDirectType is the mapping target when a DTO is turned back into an entity; getReverseType
     * is the target for entity-to-DTO mapping.
     */
    @Override
    protected Type getDirectType() {
        return Metric.class;
    }

    @Override
    protected Type getReverseType() {
        return MetricDto.class;
    }


    /**
     * A given id must exist or ObjectNotFoundException is thrown; with no id, all metrics are
     * returned, and each is mapped through convertToDto.
     */
    public List<MetricDto> getMetrics(MetricFindDto dto) throws ObjectNotFoundException {
        List<Metric> list = new ArrayList<>();
        if (dto.getId() != null) {
            Metric metric = metricRepository.findById(dto.getId()).orElseThrow(() -> new ObjectNotFoundException("Can not found metric with id " + dto.getId()));
            list.add(metric);
        } else {
            list.addAll(metricRepository.findAll());
        }

        return convertToDto(list);
    }
}
